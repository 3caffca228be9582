/*
 * Records phone calls from an accessibility service. A PhoneStateListener turns call-state changes
 * into start and stop requests. While a call is ringing or active, accessibility events are walked
 * to read a caller number from in-call screen views. onServiceConnected must run first: it creates
 * the CallRecorder, registers the phone listener and a Secure settings observer, and onDestroy
 * undoes both. The recorder reports back through the three RecorderListener callbacks, which
 * restore the voice-call volume, post notifications, and rename and broadcast the finished file.
 * The listener, the node walk and the callbacks share callState, inCall, callerNumber and
 * savedVolume.
 */
package com.mitavel.callrecorder.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.app.NotificationCompat;

import com.mitavel.callrecorder.R;
import com.mitavel.callrecorder.activity.PermissionsActivity;
import com.mitavel.callrecorder.receiver.LocalActionReceiver;

import app.support.CallRecorder;
import app.support.FileUris;
import app.support.NumberMatcher;
import app.support.NumberNormalizer;
import app.support.Preferences;

import data.ViewIdLists;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements RecorderListener so that the CallRecorder created in onServiceConnected reports
 * start, finish and error back to this service, which owns every notification with ID 1.
 */
public class RecorderServiceQ extends AccessibilityService implements CallRecorder.RecorderListener {
    /**
     * Created in onServiceConnected; stopRecording, startRecording and the callbacks dereference
     * it, so they rely on the service having connected.
     */
    public CallRecorder recorder;
    /**
     * Last state seen by phoneStateListener, used to tell an answered incoming call (RINGING then
     * OFFHOOK) from an outgoing one (IDLE then OFFHOOK).
     */
    public int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True while ringing or off-hook; onAccessibilityEvent only scans the screen while it is set.
     */
    public boolean inCall;
    /**
     * Digits read from the in-call screen; cleared after a recording finishes or fails, or after a
     * missed call, so it never carries over to the next call.
     */
    public String callerNumber;
    /**
     * Voice-call volume from before startRecording raised it to maximum; 0 doubles as "nothing
     * saved", and the finish and error callbacks reset it to 0.
     */
    public int savedVolume;
    /**
     * Drives recording from call-state transitions, comparing each new state with the previous one
     * held in callState.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // A repeated state is ignored, so the same OFFHOOK delivered twice cannot start a
            // second recording or flip the call direction.
            if (callState == state) return;
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK reached from RINGING is an answered incoming call (file type 1);
                    // OFFHOOK from any other state is treated as outgoing (file type 0).
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        // Ringing then Answered call
                        inCall = true;
                        // phoneNumber may be empty here; startRecording then falls back to a valid
                        // callerNumber read from the screen.
                        startIncomingRecording(phoneNumber);
                    } else {
                        // Outgoing call
                        inCall = true;
                        startOutgoingRecording(phoneNumber);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    // Only a call that went off-hook has anything to stop; IDLE straight after
                    // RINGING means the call was never answered.
                    if (callState != TelephonyManager.CALL_STATE_RINGING) {
                        stopRecording();
                    } else {
                        // A missed or rejected call: its number must not name the next recording.
                        callerNumber = null;
                    }
                    break;
                default:
                    // Reached for RINGING, so screen scanning begins before the call is answered
                    // and callerNumber can be known by the time recording starts.
                    inCall = state == TelephonyManager.CALL_STATE_RINGING;
                    break;
            }
            // Updated after the switch so that every case above compares against the previous
            // state; stopRecording's own reset to IDLE is overwritten with the same value here.
            callState = state;
        }
    };

    // List of possible view IDs for phone numbers
    public final List<String> phoneNumberViewIds = Arrays.asList(
            "com.samsung.android.incallui:id/phone_number",
            "com.samsung.android.incallui:id/number",
            "com.samsung.android.dialer:id/phone_number",
            "com.samsung.android.incallui:id/display_phone_num_only",
            "com.samsung.android.incallui:id/display_phone_num",
            "com.samsung.android.incallui:id/name_as_number",
            "com.samsung.android.incallui:id/name",
            "com.samsung.android.incallui:id/display_name",
            "com.samsung.android.incallui:id/name_number",
            "com.samsung.android.incallui:id/first_line_info",
            "com.truecaller:id/text_number",
            "com.truecaller:id/text_phonebook_number",
            "com.truecaller:id/number",
            "com.truecaller:id/title",
            "com.truecaller:id/name",
            "com.truecaller:id/caller_id_number",
            "com.android.incallui:id/phoneNumber",
            "com.android.incallui:id/oppo_call_number_and_location",
            "com.android.incallui:id/location_and_number",
            "com.android.incallui:id/overlayName",
            "com.android.incallui:id/name",
            "com.android.incallui:id/firstline_text",
            "com.android.incallui:id/overlayNumber",
            "com.google.android.dialer:id/contactgrid_bottom_text",
            "com.google.android.dialer:id/contactgrid_contact_name",
            "com.google.android.dialer:id/name",
            "com.google.android.dialer:id/number",
            "com.google.android.dialer:id/contactgrid_status_text",
            "com.android.dialer:id/op_number",
            "com.android.dialer:id/op_name",
            "com.android.dialer:id/contactgrid_bottom_text",
            "com.android.dialer:id/contactgrid_contact_name",
            "com.android.dialer:id/line1",
            "android:id/title",
            "com.android.dialer:id/op_line1_text",
            "com.skt.prod.tphonelite:id/subtitle",
            "com.skt.prod.dialer:id/view_callcard_title",
            "com.android.dialer:id/phoneNumber",
            "com.android.dialer:id/op_line2_text",
            "com.skt.prod.dialer:id/subtitle",
            "com.callapp.contacts:id/nameText",
            "com.callapp.contacts:id/phoneText",
            "com.ky.next.dialer:id/contactgrid_bottom_text",
            "com.callapp.contacts:id/item_title",
            "com.callerid.block:id/tv_number",
            "com.eyecon.global:id/TV_phone_number",
            "com.bbm:id/voice_mode_call_title",
            "com.bbm:id/incomingCallDisplayName",
            "com.bbm:id/new_call_voice_display_name",
            "com.bbm:id/new_incoming_voice_display_name",
            "com.turkcell.bip:id/displayName",
            "com.allinone.callerid:id/tv_number",
            "ru.agc.acontactnexttrial:id/phoneNumber",
            "com.tct.dialer:id/contactgrid_number_text",
            "im.thebot.messenger:id/name_text",
            "gogolook.callgogolook2:id/call_number",
            "com.ktcs.whowho:id/tvNumber",
            "com.facebook.orca:id/contact_display_name",
            "com.facebook.orca:id/minimize_button_text",
            "com.hb.dialer.free:id/summary",
            "com.google.android.talk:id/hangout_title_text",
            "com.google.android.apps.hangouts:id/hangout_title_text",
            "com.google.android.talk:id/status_overlay_text",
            "com.hike.chat.stickers:id/tv_partner_name",
            "com.nameit.callid.app:id/number",
            "com.imo.android.imoimbeta:id/text_view_name_outgoing",
            "com.imo.android.imoim:id/text_view_name_outgoing",
            "com.kakao.talk:id/friendInfo",
            "com.kakao.talk:id/incomingFriendInfo",
            "com.kakao.talk:id/friend_info",
            "com.linecorp.linelite:id/tv_voip_user_name",
            "jp.naver.line.android:id/voipcall_target_name",
            "jp.naver.line.android:id/videocall_target_name",
            "jp.naver.line.android:id/voicecall_target_name",
            "jp.naver.line.android:id/videocall_name",
            "ru.mail:id/title",
            "com.numbuster.android.pro:id/phoneText",
            "com.microsoft.office.lync15:id/IncomingCall_RemotePersonName",
            "com.microsoft.office.lync15:id/call_title",
            "com.skype.m2:id/connect_callee_text",
            "com.skype.m2:id/call_actionbar_title_title",
            "com.nll.cb:id/contactNumber",
            "com.skype.raider:id/connect_callee_text",
            "com.oneplus.dialer:id/name",
            "com.imo.android.imoim:id/tv_phone",
            "com.truecaller:id/caller_id_title",
            "com.Slack:id/participant_name",
            "com.skt.prod.dialer:id/sub_title",
            "com.hqinfosystem.callscreen:id/txtCallNumber",
            "com.orange.labs.dialler:id/phoneNumber",
            "com.sgiggle.production:id/video_overlay_view_name",
            "com.sgiggle.production:id/audio_overlay_view_call_state",
            "com.sgiggle.production:id/audio_overlay_view_name",
            "com.enflick.android.TextNow:id/incall_name",
            "com.enflick.android.TextNow:id/incoming_call_display_name",
            "com.viber.voip:id/phone_caller_name",
            "com.viber.voip:id/name",
            "com.vinsmart.android.dialer:id/contactgrid_bottom_text",
            "com.webascender.callerid:id/overlayBodyFirst",
            "com.orange.phone:id/phoneNumber",
            "com.vonage.TimeToCall:id/in_call_tv_name",
            "com.mcafee.safecall.docomo:id/number",
            "com.allinone.callerid:id/tv_contact_number",
            "com.truecaller:id/phoneNumber",
            "com.tencent.mm:id/goo",
            "com.tencent.mm:id/gpa",
            "com.tencent.mm:id/gj7",
            "com.tencent.mm:id/gil",
            "com.tencent.mm:id/fp4",
            "com.tencent.mm:id/foa",
            "com.tencent.mm:id/fnn",
            "com.tencent.mm:id/fog",
            "com.tencent.mm:id/fce",
            "com.tencent.mm:id/fd8",
            "com.tencent.mm:id/fc_",
            "com.tencent.mm:id/fbg",
            "com.tencent.mm:id/exs",
            "com.tencent.mm:id/ex1",
            "com.tencent.mm:id/etr",
            "com.tencent.mm:id/eui",
            "com.tencent.mm:id/efz",
            "com.tencent.mm:id/ef8",
            "com.tencent.mm:id/dtz",
            "com.tencent.mm:id/dt8",
            "com.tencent.mm:id/dtj",
            "com.tencent.mm:id/dss",
            "com.tencent.mm:id/djd",
            "com.tencent.mm:id/dim",
            "com.tencent.mm:id/dnz",
            "com.tencent.mm:id/dn8",
            "com.tencent.mm:id/f4f",
            "com.tencent.mm:id/f3m",
            "com.whatsapp.w4b:id/name",
            "com.whatsapp.w4b:id/contact_name",
            "com.gbwhatsapp:id/name",
            "com.gbwhatsapp3:id/name",
            "com.whatsapp:id/name",
            "com.whatsapp:id/contact_name",
            "com.callapp.contacts:id/during_call_phone_text"
    );

    /**
     * Lowercase substrings that flag an unlisted view ID as possibly holding caller details, for
     * example "com.example:id/callerPhoneText" through "phone".
     */
    public final String[] callerKeywords = new String[]{"name", "number", "phone", "contact"};
    /**
     * Substrings that veto the keyword heuristic; "com.example:id/contact_count" contains
     * "contact" but is rejected because of "count". They do not affect the exact-ID lists, so
     * "android:id/title" is still read even though it contains "android:".
     */
    public final String[] excludedKeywords = new String[]{
            "com.android.systemui", "android:", "clock", "date", "time", "stopwatch", "meter",
            "duration", "hour", "minute", "second", "millis", "battery", "percent", "count",
            "oppo_btn_record_id", "dtmfdialerfield", "calc_keypad_btn", "connection_status",
            "com.ktcs.whowho:id/tvcallstate", "com.fragileheart.callrecorder:id/btn",
            "conversation_contact_status", "com.nemo.vidmate:id/ct",
            "com.android.incallui:id/oppo_btn_record_id"
    };

    /**
     * Fires on any change under Settings.Secure, because it is registered with descendants
     * included. It uses the no-argument Handler, so callbacks arrive on the looper of the thread
     * that builds the service, and it acts only on API 26 and later.
     */
    public final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // While the service is still enabled, any earlier "enable me" prompt (ID 11) is
                // withdrawn; otherwise the prompt is posted again on each settings change.
                if (isAccessibilityServiceEnabled(getApplicationContext())) {
                    notificationManager.cancel(11);
                } else {
                    String channelId = "com.mitavel.callrecorder.channel";
                    // The channel is created only if missing, with the same ID and settings as in
                    // onServiceConnected, so whichever runs first defines it.
                    if (notificationManager.getNotificationChannel(channelId) == null) {
                        NotificationChannel serviceChannel = new NotificationChannel(channelId,
                                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                        serviceChannel.setDescription(getString(R.string.app_desc));
                        serviceChannel.setShowBadge(false);
                        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationManager.createNotificationChannel(serviceChannel);
                    }
                    // These flags start PermissionsActivity as the root of a fresh task, replacing
                    // any existing task of this app.
                    Intent intent = new Intent(getApplicationContext(), PermissionsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 11 keeps this PendingIntent apart from the notification intents
                    // that use codes 0 and 1.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            getApplicationContext(), 11, intent, 0);
                    // A full-screen intent at maximum priority lets the permission prompt surface
                    // right away rather than only in the shade; auto-cancel removes it once
                    // tapped.
                    Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                            .setContentTitle(getString(R.string.accessibility_service_name))
                            .setContentText(getString(R.string.accessibility_service_permission))
                            .setSmallIcon(R.drawable.ic_notification_recorder)
                            .setOngoing(false)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setGroup("com.mitavel.callrecorder.group")
                            .setFullScreenIntent(pendingIntent, true)
                            .build();
                    notificationManager.notify(11, notification);
                    // With this service disabled, RecorderServiceP is started instead when its
                    // isAndroidPie check holds.
                    if (RecorderServiceP.isAndroidPie()) {
                        RecorderServiceP.start(getApplicationContext());
                    }
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Tries two sources in order. The first is AccessibilityManager's enabled list, matched by
     * package and class name. The second is the Secure setting string, matched by component name.
     * It returns false when neither matches.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo serviceInfo : runningServices) {
                ServiceInfo returnedServiceInfo = serviceInfo.getResolveInfo().serviceInfo;
                if (returnedServiceInfo.packageName.equals(context.getPackageName())
                        && returnedServiceInfo.name.equals(RecorderServiceQ.class.getName())) {
                    return true;
                }
            }
        }
        // Component names in the setting take the form "package/fully.qualified.Class"; for this
        // top-level class getCanonicalName equals getName.
        final String expectedComponentName = context.getPackageName() + "/" + RecorderServiceQ.class.getCanonicalName();

        // Stays 0 if the read throws, which skips the string check below and makes the method
        // return false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ENABLED_ACCESSIBILITY_SERVICES is one colon-separated string of component names, so it
        // is split on ':' and each entry is compared in turn.
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String componentName = colonSplitter.next();
                    // Compared case-insensitively, so a differently cased entry still counts as
                    // enabled.
                    if (componentName.equalsIgnoreCase(expectedComponentName)) return true;
                }
            }
        }
        return false;
    }

    // checks if the view ID contains common caller-related keywords
    public final boolean containsCallerKeyword(String viewId) {
        // Both sides are lowercased, so "phoneNumber" matches the keyword "number" and "NameText"
        // matches "name".
        String lowerViewId = viewId.toLowerCase();
        for (String keyword : callerKeywords) {
            if (lowerViewId.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // helper method to check if ViewID is a candidate for caller ID
    public final boolean isCallerIdCandidate(String viewId) {
        // Returns true unless the ID contains a substring from either this class's
        // excludedKeywords or ViewIdLists' excluded list; findPhoneNumber consults it only after
        // containsCallerKeyword has already matched.
        String lowViewId = viewId.toLowerCase();
        // Reject any viewId containing an excluded keyword.
        for (String keyword : excludedKeywords) {
            if (lowViewId.contains(keyword.toLowerCase())) {
                return false;
            }
        }

        for (String keyword : ViewIdLists.getExcludedKeywords()) {
            if (lowViewId.contains(keyword.toLowerCase())) {
                return false;
            }
        }
        // If no exclusion keywords are found, we consider it a candidate.
        return true;
    }

    // recursive function to find and retrieve the phone number from the UI
    public final void findPhoneNumber(AccessibilityNodeInfo nodeInfo) {
        // Walks the node tree depth-first and stops as soon as callerNumber is valid. A valid
        // number kept from an earlier event therefore makes later events do nothing until
        // callerNumber is cleared.
        if (nodeInfo == null || hasValidNumber()) return;

        String viewId = nodeInfo.getViewIdResourceName();

        // Read the phone number if it is a known view ID or a candidate.
        if (viewId != null) {
            // Exact IDs from either list are checked before the heuristic, so they bypass the
            // exclusion keywords entirely.
            if (phoneNumberViewIds.contains(viewId) || ViewIdLists.getNumberViewIds().contains(viewId)) {
                if (hasValidNumber()) return;

                CharSequence text = nodeInfo.getText();
                if (text != null) {
                    // Keeps only the digits, e.g. "+1 (555) 010-0199" becomes "15550100199". A
                    // label such as "Calling" becomes "", which fails hasValidNumber, so the
                    // search moves on and the next match overwrites it.
                    callerNumber = text.toString().replaceAll("[^0-9]", "");
                    if (hasValidNumber()) return;
                }
            } else if (containsCallerKeyword(viewId) && isCallerIdCandidate(viewId)) {
                if (hasValidNumber()) return;

                CharSequence text = nodeInfo.getText();
                if (text != null) {
                    callerNumber = text.toString().replaceAll("[^0-9]", "");
                    if (hasValidNumber()) return;
                }
            }
        }
        // Process child nodes recursively
        for (int i = 0; i < nodeInfo.getChildCount(); i++) {
            findPhoneNumber(nodeInfo.getChild(i));
        }
    }

    /**
     * Accepts three or more digits not starting with "000": "911" passes, "12" and "0001234" fail.
     * A null or empty value also fails.
     */
    public final boolean hasValidNumber() {
        return !TextUtils.isEmpty(callerNumber)
                && TextUtils.isDigitsOnly(callerNumber)
                && callerNumber.length() >= 3
                && !callerNumber.startsWith("000");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Scanning happens only during a ringing or active call. getSource may return null, which
        // findPhoneNumber tolerates, and any exception from node access is caught so that it
        // cannot end the event callback.
        if (inCall) {
            try {
                findPhoneNumber(event.getSource());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // The call-state listener is detached before the recording is stopped, so no further call
        // event can start a new recording while the service tears down.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //noinspection deprecation
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        getContentResolver().unregisterContentObserver(settingsObserver);
        stopRecording();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onServiceConnected() {
        // The Handler is bound to the looper of the calling thread, on which the recorder is
        // handed its work; setListener wires the three callbacks below.
        super.onServiceConnected();

        recorder = new CallRecorder(this, new Handler());
        recorder.setListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "com.mitavel.callrecorder.channel";
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel serviceChannel = new NotificationChannel(channelId,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                serviceChannel.setDescription(getString(R.string.app_desc));
                serviceChannel.setShowBadge(false);
                serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(serviceChannel);
            }
            // Once connected, the service is evidently enabled, so any pending enable prompt (ID
            // 11) is removed.
            notificationManager.cancel(11);
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //noinspection deprecation
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Watches all Secure settings, including the accessibility list, so that turning this
        // service off re-posts the prompt through settingsObserver.
        getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, settingsObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Receives the "stop_record" extra sent by the tap action of the notification posted in
        // onRecordingStarted.
        if (intent != null && intent.getBooleanExtra("stop_record", false)) {
            stopRecording();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Raises the voice-call stream to its maximum before recording and remembers the old level
     * once; the level is raised even if a recording is already running.
     */
    public final void startRecording(final String number, final int type) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saving only when savedVolume is 0 stops a second start from recording the
        // already-maximised level as the one to restore.
        if (savedVolume == 0) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        if (!recorder.isRecording()) {
            // Uses number unless it is empty and a valid callerNumber exists. For example, number
            // "" with callerNumber "5550100" and type 1 gives "5550100_1_<millis>.mp3"; with
            // neither usable the name is "_1_<millis>.mp3", which onRecordingFinished can rename
            // later.
            String fileName = TextUtils.isEmpty(number) && !TextUtils.isEmpty(callerNumber) && hasValidNumber()
                    ? callerNumber
                    : number;
            // Files go into the app-specific external "recordings" directory, named as number,
            // type (0 outgoing, 1 incoming) and current millis.
            recorder.setOutputFile(new File(getExternalFilesDir("recordings"),
                    fileName + "_" + type + "_" + Calendar.getInstance().getTimeInMillis() + ".mp3"));
            recorder.startRecording();
        }
    }

    /**
     * Restores the saved volume only if a recording is running, but always resets callState to
     * IDLE; savedVolume itself is cleared later, in the finish or error callback.
     */
    public final void stopRecording() {
        if (recorder.isRecording()) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
            recorder.stopRecording();
        }
        callState = TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * The preference defaults to record-all. && binds tighter than ||, so the contact lookup runs
     * only when the "contacts" option is selected; type 0 marks the file as outgoing.
     */
    public final void startOutgoingRecording(String number) {
        String prefCallRecord = Preferences.getString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordAllValue);
        if (Preferences.PrefValues.recordAllValue.equals(prefCallRecord)
                || Preferences.PrefValues.recordOutgoingValue.equals(prefCallRecord)
                || Preferences.PrefValues.recordContactsValue.equals(prefCallRecord) && NumberMatcher.isContact(NumberNormalizer.normalize(number))) {
            startRecording(number, 0);
        }
    }

    /**
     * Same preference rules as the outgoing case, with the "incoming" option and file type 1.
     */
    public final void startIncomingRecording(String number) {
        String prefCallRecord = Preferences.getString(Preferences.PrefKeys.keyCallRecord, Preferences.PrefValues.recordAllValue);
        if (Preferences.PrefValues.recordAllValue.equals(prefCallRecord)
                || Preferences.PrefValues.recordIncomingValue.equals(prefCallRecord)
                || Preferences.PrefValues.recordContactsValue.equals(prefCallRecord) && NumberMatcher.isContact(NumberNormalizer.normalize(number))) {
            startRecording(number, 1);
        }
    }

    /**
     * Posts an ongoing notification with ID 1 whose tap sends "stop_record" back to this service
     * through onStartCommand; the finish and error callbacks reuse ID 1, replacing it.
     */
    @Override
    public void onRecordingStarted() {
        Intent intentStop = new Intent(getApplicationContext(), RecorderServiceQ.class);
        intentStop.putExtra("stop_record", true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1,
                new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                        .setContentIntent(PendingIntent.getService(getApplicationContext(), 0,
                                intentStop, 0))
                        .setContentTitle(getString(R.string.recording_this_call))
                        .setContentText(getString(R.string.tap_to_stop))
                        .setSmallIcon(R.drawable.ic_notification_recorder)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setGroup("com.mitavel.callrecorder.group")
                        .build());
    }

    @Override
    public void onRecordingFinished() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume is restored here as well as in stopRecording, covering a recording that ends
        // without stopRecording being called; resetting savedVolume to 0 lets the next
        // startRecording save afresh.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
        savedVolume = 0;

        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) {
            // A leading "_" means no number was known when the file was named. If a valid number
            // was read from the screen since then, it is prepended, e.g. "_1_<millis>.mp3" becomes
            // "5550100_1_<millis>.mp3".
            if (recorder.getOutputFile().getName().startsWith("_")
                    && !TextUtils.isEmpty(callerNumber)
                    && hasValidNumber()) {
                File newName = new File(recorder.getOutputFile().getParent(), callerNumber + recorder.getOutputFile().getName());
                // The recorder is pointed at the new name only if the rename succeeded, so the
                // broadcast below always names the file that exists.
                if (recorder.getOutputFile().renameTo(newName))
                    recorder.setOutputFile(newName);
            }
            LocalActionReceiver.broadcastNewRecording(getApplicationContext(),
                    FileUris.getUri(getApplicationContext(), recorder.getOutputFile()));
        }

        // Tapping the finished notification opens PermissionsActivity with "play_last_recording"
        // set, in a fresh task.
        Intent intentPlayLast = new Intent(getApplicationContext(), PermissionsActivity.class);
        intentPlayLast.putExtra("play_last_recording", true);
        intentPlayLast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1,
                new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1,
                                intentPlayLast, 0))
                        .setContentTitle(getString(R.string.recording_finished))
                        .setContentText(getString(R.string.tap_to_view))
                        .setSmallIcon(R.drawable.ic_notification_recorder)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setGroup("com.mitavel.callrecorder.group")
                        .build());
        // Cleared last, after the rename has used it, so that the next call's screen scan is not
        // stopped early by this call's number.
        callerNumber = null;
    }

    @Override
    public void onRecordingError() {
        // Same volume restore as on finish. The partial file is then deleted, so that no broken
        // recording is left in the folder or broadcast.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
        savedVolume = 0;
        if (recorder.getOutputFile() != null && recorder.getOutputFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            recorder.getOutputFile().delete();
        }

        // Replaces the ID 1 "recording" notification with an error that has no tap action and
        // clears when dismissed.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1,
                new NotificationCompat.Builder(getApplicationContext(), "com.mitavel.callrecorder.channel")
                        .setContentTitle(getString(R.string.error))
                        .setContentText(getString(R.string.can_not_recoding))
                        .setSmallIcon(R.drawable.ic_notification_recorder)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setGroup("com.mitavel.callrecorder.group")
                        .build());
        // Cleared as on finish, so that a number read during the failed call cannot name the next
        // recording.
        callerNumber = null;
    }
}
