/*
 * Callback the date dialog fires with the picked date on confirm.
 */
package com.obbetia.ApartmentLock.widget.time;

import java.util.Date;

public interface OnSureLisener {
    void onSure(Date date);
}
