/*
 * Callback the date dialog fires with the new date after each wheel change.
 */
package com.obbetia.ApartmentLock.widget.time;

import java.util.Date;

public interface OnChangeLisener {
    void onChanged(Date date);
}
