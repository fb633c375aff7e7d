/*
 * EventBus message: a type string (usually an endpoint path plus the poster's tag) and optional
 * data.
 */
package com.obbetia.ApartmentLock.main.response.event;

public class BaseMsgEvent {
    private String messageType;
    private Object data;

    public BaseMsgEvent(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageType() { return messageType; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
