/*
 * Keeps a set of boolean consent and dialog flags in one private SharedPreferences file. From them
 * it derives, for a given RodoState, a yes/no consent check, a URL-style query string, a short
 * consent code and a list of name/value pairs. Callers get the shared instance through
 * getInstance, write flags with the set and mark methods, and read results through the derived
 * methods. Every read goes back to the preference file, so derived values reflect the latest
 * applied writes. The first and third checkboxes read as true until written; every other flag
 * reads as false.
 */
package pl.obsalix.rodo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class RodoPreferenceManager {

    public SharedPreferences preferences;
    /**
     * Declared volatile so a thread that sees a non-null reference also sees the fully constructed
     * instance and its preferences field.
     */
    public static volatile RodoPreferenceManager instance = null;

    /**
     * The preferences handle is fetched once here and kept for the object's lifetime.
     */
    public RodoPreferenceManager(Context context) {
        preferences = context.getSharedPreferences("rodo_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Lazy singleton: the first caller's context opens the file, and later contexts are ignored.
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static RodoPreferenceManager getInstance(final Context context) {
        RodoPreferenceManager localInstance = instance;
        if (localInstance == null) {
            synchronized (RodoPreferenceManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RodoPreferenceManager(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns true only if every consent required by the given state is granted.
     */
    public boolean hasConsent(RodoAppConnector.RodoState state) {
        // On a fresh file, INT_PARTNERS_ANALYTICS gives true && false && true = false, because the
        // second checkbox defaults to false. Any state not listed falls to default and counts as
        // consented.
        switch (state) {
            case INT_PARTNERS_ANALYTICS_PROFILING:
                return isFirstChecked() && isSecondChecked() && isThirdChecked() && isProfilingChecked();
            case INT_PARTNERS_ANALYTICS_PROFILING_ASSISTANT:
                return isFirstChecked() && isSecondChecked() && isThirdChecked() && isProfilingChecked() && isVoiceAssistantChecked();
            case INT_PARTNERS_ANALYTICS:
                return isFirstChecked() && isSecondChecked() && isThirdChecked();
            case ANALYTICS:
            case POCZTA_INT:
                return isThirdChecked();
            default:
                return true;
        }
    }

    /**
     * Flags are written as 0/1 values joined by "&", with no leading separator. On a fresh file,
     * INT_PARTNERS_ANALYTICS yields "mi=1&mp=0&an=1". Any state not listed yields an empty string.
     */
    public String getQueryString(RodoAppConnector.RodoState state) {
        StringBuffer result = new StringBuffer();
        switch (state) {
            case INT_PARTNERS_ANALYTICS_PROFILING:
                result.append("mi=").append(booleanToInt(isFirstChecked()));
                result.append("&mp=").append(booleanToInt(isSecondChecked()));
                result.append("&an=").append(booleanToInt(isThirdChecked()));
                result.append("&pf=").append(booleanToInt(isProfilingChecked()));
                break;
            case INT_PARTNERS_ANALYTICS_PROFILING_ASSISTANT:
                result.append("mi=").append(booleanToInt(isFirstChecked()));
                result.append("&mp=").append(booleanToInt(isSecondChecked()));
                result.append("&an=").append(booleanToInt(isThirdChecked()));
                result.append("&pf=").append(booleanToInt(isProfilingChecked()));
                result.append("&va=").append(booleanToInt(isVoiceAssistantChecked()));
                break;
            case INT_PARTNERS_ANALYTICS:
                result.append("mi=").append(booleanToInt(isFirstChecked()));
                result.append("&mp=").append(booleanToInt(isSecondChecked()));
                result.append("&an=").append(booleanToInt(isThirdChecked()));
                break;
            case ANALYTICS:
            case POCZTA_INT:
                result.append("an=").append(booleanToInt(isThirdChecked()));
                break;
        }
        return result.toString();
    }

    public final int booleanToInt(boolean flag) {
        return flag ? 1 : 0;
    }

    /**
     * Once any checkbox has been changed, only the first and second checkboxes decide the code.
     * Both checked gives "1", first only "2", second only "3", and neither "4". Otherwise accept
     * gives "1", and any other case, with or without remind later, gives "5". Every path assigns a
     * value, so the initial empty string is never returned.
     */
    public String getConsentCode() {
        String code = "";
        if (isCheckboxChanged()) {
            if (isFirstChecked() && isSecondChecked()) {
                code = "1";
            } else if (isFirstChecked()) {
                code = "2";
            } else if (isSecondChecked()) {
                code = "3";
            } else { //none
                code = "4";
            }
        } else {
            if (isAcceptClicked()) {
                code = "1";
            } else if (isRemindLaterClicked()) {
                code = "5";
            }
            if (!isAcceptClicked() && !isRemindLaterClicked()) {
                code = "5";
            }
        }
        return code;
    }

    /**
     * apply clears the in-memory values at once and writes to disk in the background, so every
     * getter called next returns its default.
     */
    public void clearPreferences() {
        preferences.edit().clear().apply();
    }

    /**
     * An anonymous ArrayList subclass fills five pairs in its instance initializer. The values are
     * "true"/"false" strings, not the 0/1 form used by getQueryString.
     */
    public List<Pair<String, String>> getConsentParams() {
        return new ArrayList<Pair<String, String>>() {{
            add(new Pair<>("adOwn", String.valueOf(isFirstChecked())));
            add(new Pair<>("adPartners", String.valueOf(isSecondChecked())));
            add(new Pair<>("analytics", String.valueOf(isThirdChecked())));
            add(new Pair<>("profiling", String.valueOf(isProfilingChecked())));
            add(new Pair<>("voiceAssistant", String.valueOf(isVoiceAssistantChecked())));
        }};
    }

    /**
     * A getter's default applies whenever its key has never been written or has been cleared.
     */
    public boolean isAcceptClicked() {
        return preferences.getBoolean("accept_clicked", false);
    }

    public boolean isThirdChecked() {
        return preferences.getBoolean("third_checked", true);
    }

    public boolean isCheckboxChanged() {
        return preferences.getBoolean("is_checkbox_changed", false);
    }

    public boolean isFirstChecked() {
        return preferences.getBoolean("first_checked", true);
    }

    public boolean isSecondChecked() {
        return preferences.getBoolean("second_checked", false);
    }

    public boolean isProfilingChecked() {
        return preferences.getBoolean("profiling_checked", false);
    }

    public boolean isRemindLaterClicked() {
        return preferences.getBoolean("remind_later_clicked", false);
    }

    public boolean shouldAdjustLang() {
        return preferences.getBoolean("should_adjust_lang", false);
    }

    public boolean isVoiceAssistantChecked() {
        return preferences.getBoolean("voice_assistant_checked", false);
    }

    /**
     * Only sets the flag to true; nothing in this class sets accept_clicked back to false except
     * clearPreferences.
     */
    public void markAcceptClicked() {
        preferences.edit().putBoolean("accept_clicked", true).apply();
    }

    public void setThirdChecked(boolean thirdChecked) {
        preferences.edit().putBoolean("third_checked", thirdChecked).apply();
    }

    public void markCheckboxChanged() {
        preferences.edit().putBoolean("is_checkbox_changed", true).apply();
    }

    public void markRemindLaterClicked() {
        preferences.edit().putBoolean("remind_later_clicked", true).apply();
    }

    public void markFirstTimeDisplay() {
        preferences.edit().putBoolean("first_time_display", true).apply();
    }

    public void setFirstChecked(boolean checked) {
        preferences.edit().putBoolean("first_checked", checked).apply();
    }

    public void setSecondChecked(boolean checked) {
        preferences.edit().putBoolean("second_checked", checked).apply();
    }

    public void setProfilingChecked(boolean checked) {
        preferences.edit().putBoolean("profiling_checked", checked).apply();
    }

    /**
     * Unlike markRemindLaterClicked, this can also clear the flag.
     */
    public void setRemindLaterClicked(boolean clicked) {
        preferences.edit().putBoolean("remind_later_clicked", clicked).apply();
    }

    public void setShouldAdjustLang(boolean should) {
        preferences.edit().putBoolean("should_adjust_lang", should).apply();
    }

    public void setVoiceAssistantChecked(boolean checked) {
        preferences.edit().putBoolean("voice_assistant_checked", checked).apply();
    }
}
