/*
 * Turns system phone-state broadcasts into commands for PhoneStateService. Each change of the
 * EXTRA_STATE value sends an incoming, outgoing, call-begin or idle event, and idle also sends a
 * local call-ended broadcast. A repeat of the same state sends nothing unless it brings a number
 * that was still empty when the state began. The three static fields carry the call's progress
 * from one broadcast to the next, so they survive even when each broadcast is handled by a new
 * receiver instance.
 */
package com.galsatro.callerid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.callevents.PhoneIdleEvent;
import app.callevents.PhoneIncomingEvent;
import app.callevents.PhoneOutgoingEvent;
import app.callevents.PhoneCallBeginEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OnPhoneState extends BroadcastReceiver {
    /**
     * Starts as null, so the first broadcast always counts as a change.
     */
    public static String lastState = null;
    public static String offhookNumber = null;
    /**
     * Set on RINGING and cleared on IDLE; null means nothing has rung since idle, and an empty
     * string marks a number not yet known.
     */
    public static String ringingNumber = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        //Ignore if action or state are null
        if (action == null || !action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) || stateStr == null)
            return;

        // The first non-null of the incoming-number extra and the outgoing-number extra is used;
        // if both are absent, number stays null.
        String number = null;
        for (String prop : new String[]{
                TelephonyManager.EXTRA_INCOMING_NUMBER,
                Intent.EXTRA_PHONE_NUMBER}) {
            number = intent.getStringExtra(prop);
            if (number != null)
                break;
        }

        if (!stateStr.equals(lastState)) {
            lastState = stateStr;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                offhookNumber = null;
                ringingNumber = number != null ? number : "";
                PhoneStateService.sendCommand(context, new PhoneIncomingEvent(ringingNumber));
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Answering a rung call keeps ringingNumber, so only an off-hook with no ringing
                // since the last idle counts as outgoing; call-begin is sent in both cases.
                if (ringingNumber == null) {
                    //Outgoing call
                    offhookNumber = number != null ? number : "";
                    PhoneStateService.sendCommand(context, new PhoneOutgoingEvent(offhookNumber));
                }
                PhoneStateService.sendCommand(context, new PhoneCallBeginEvent());
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                ringingNumber = null;
                offhookNumber = null;
                PhoneStateService.sendCommand(context, new PhoneIdleEvent());

                // LocalBroadcastManager delivers this only to receivers registered in this app's
                // process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.galsatro.callerid.call_ended"));
            }
        } else {
            if (TextUtils.isEmpty(number))
                return;

            //A number that was stored as empty when the state began
            //is filled in and sent once it becomes known
            boolean sendNumber = false;
            // E.g. RINGING with no number stores "" and sends an empty incoming event; a repeated
            // RINGING carrying 5551234 fills ringingNumber and sends the incoming event again with
            // that number.
            if ("".equals(ringingNumber)) {
                ringingNumber = number;
                sendNumber = true;
            }
            if ("".equals(offhookNumber)) {
                offhookNumber = number;
                sendNumber = true;
            }

            if (!sendNumber)
                return;

            // Each missing number is filled in and sent at most once, because the stored value is
            // no longer empty afterwards. A rung call's number is incoming, even after the answer.
            if (number.equals(ringingNumber)) {
                PhoneStateService.sendCommand(context, new PhoneIncomingEvent(number));
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Reached when an outgoing call's number arrives with a repeated OFFHOOK.
                PhoneStateService.sendCommand(context, new PhoneOutgoingEvent(number));
            }
        }
    }
}
