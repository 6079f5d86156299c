package com.velmetia.ebsuniv;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preference file and key names, the signed-in user's cached values, and the app's settings.
 */
public class Variables {

    /**
     * Values are stored under these names, so renaming one leaves the values stored under the old
     * name unread.
     */
    public static final String shared_pref_name = "ebsuniv_pref";
    public static final String u_id = "u_id";
    public static final String u_name = "u_name";
    public static final String u_pass = "u_pass";
    public static final String u_pic = "u_pic";
    /**
     * The u_id, u_name, u_pic and islogin keys are the ones AppTest.signIn stores for a signed-in
     * user.
     */
    public static final String islogin = "islogin";
    public static final String is_remeber_me = "is_remeber_me";
    public static final String u_id_ebs = "u_id_ebs";
    public static final String u_username_ebs = "u_username_ebs";
    public static final String u_peringkat_ebs = "u_peringkat_ebs";
    public static final String u_user_email = "u_user_email";

    // filled by MainMenuActivity from the preferences after sign-in
    public static String user_id, user_name, user_pic, user_role, id_ebs, username_ebs, peringkat_ebs, user_email;

    // timestamp format of chat messages
    public static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ssZZ", Locale.ENGLISH);

    // ServiceStart_BroadCast compares running services' class names with this
    public static final String Servicename = "com.velmetia.ebsuniv.Calling.CallingService";

    // the chat-room server's address: a setting, pointed at the server this build talks to
    public static String getAllChatRoom = "http://localhost:8080/getAllChatRoom";
}
