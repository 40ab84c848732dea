/*
 * Contract for sending a record identified by type and channel strings.
 */
package com.elvevia.record;

import android.content.Context;

public interface ISendRecord {
	
	public void sendRecord(Context context, String type, String channel);
	
}
