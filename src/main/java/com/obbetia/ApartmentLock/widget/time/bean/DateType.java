/*
 * Picker modes: TYPE_ALLS also shows time wheels; any other value hides them.
 */
package com.obbetia.ApartmentLock.widget.time.bean;

//日期选择框的类型：年月日时分秒 / 年月日
public enum DateType {
    TYPE_ALLS, TYPE_YMD
}
