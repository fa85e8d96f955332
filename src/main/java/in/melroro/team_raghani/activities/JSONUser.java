package in.melroro.team_raghani.activities;

import android.app.Application;

/**
 * The application object: holds the logged-in user that every server request names.
 */
public class JSONUser extends Application {

    /**
     * These stay null until set, and a null field is written as the text null inside the quotes.
     */
    private String MB_CODE, Mobile_No, UID, busy;

    public void setMB_CODE(String MB_CODE) {
        this.MB_CODE = MB_CODE;
    }

    public void setMobile_No(String mobile_No) {
        Mobile_No = mobile_No;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public void setBusy(String busy) {
        this.busy = busy;
    }

    /**
     * The JSONUser query segment that requests carry after the page name.
     */
    public String getUserDetails() {
        // Values go in as they are, e.g. {"mb_code":"MB01","MobileNo":"9876543210","UID":"uid-1"}.
        return "JSONUser={\"mb_code\":\"" + MB_CODE
                + "\",\"MobileNo\":\"" + Mobile_No
                + "\",\"UID\":\"" + UID + "\"}";
    }
}
