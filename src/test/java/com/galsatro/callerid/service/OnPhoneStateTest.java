/*
 * Drives the phone-state receiver with PHONE_STATE broadcasts and checks which commands it starts
 * on PhoneStateService and when it announces that a call has ended. Each test calls phone() in
 * sequence. phone() sends the broadcast, runs the main looper so the receiver handles it, then
 * drains every started service intent into "Event Param" strings. OnPhoneState carries call state
 * between broadcasts in static fields, and a local receiver counts call_ended broadcasts in
 * callsEnded.
 */
package com.galsatro.callerid.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnPhoneStateTest {
    private static final String NUMBER = "2015550147";
    private Application app;
    private int callsEnded;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // OnPhoneState keeps its last state and numbers in static fields that outlive a test, so
        // they are cleared here. Otherwise a state left over from an earlier test would change
        // which commands the first broadcast yields.
        OnPhoneState.lastState = OnPhoneState.ringingNumber = OnPhoneState.offhookNumber = null;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callsEnded++;
            }
        }, new IntentFilter("com.galsatro.callerid.call_ended"));
    }

    @Test
    public void incomingCallStatesBecomeServiceCommandsAndIdleAnnouncesCallEnd() {
        assertEquals(Arrays.asList("PhoneIncoming " + NUMBER), phone(TelephonyManager.EXTRA_STATE_RINGING, NUMBER));
        assertEquals(Arrays.asList("PhoneCallBegin null"), phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertEquals(0, callsEnded);
        assertEquals(Arrays.asList("PhoneIdle null"), phone(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(1, callsEnded);
    }

    @Test
    public void outgoingCallNumberArrivingLateIsSentOnce() {
        // An OFFHOOK with no RINGING before it is expected to count as an outgoing call: first an
        // outgoing command with an empty number, then the call begin.
        assertEquals(Arrays.asList("PhoneOutgoing ", "PhoneCallBegin null"), phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // The same state sent again, now with the number, is expected to yield one outgoing
        // command that carries the number.
        assertEquals(Arrays.asList("PhoneOutgoing " + NUMBER), phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER));
        // A third identical broadcast is expected to start nothing, so the number is sent only
        // once.
        assertEquals(Collections.emptyList(), phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER));
    }

    /** Sends the phone's PHONE_STATE broadcast; returns the service commands started, as "Event Param". */
    private List<String> phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Robolectric keeps the main looper paused, and broadcast receivers run on it, so idling
        // it makes the receiver handle the intent before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> commands = new ArrayList<>();
        Intent started;
        // getNextStartedService removes intents in start order and returns null when none are
        // left, so the list holds only what this broadcast started.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(PhoneStateService.class.getName(), started.getComponent().getClassName());
            commands.add(started.getStringExtra("Event") + " " + started.getStringExtra("Param"));
        }
        return commands;
    }
}
