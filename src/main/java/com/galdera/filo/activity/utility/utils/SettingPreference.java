/*
 * Persists the app's settings and flags in several private SharedPreferences files, one file per
 * concern, each named by a static string field: terms and privacy acceptance (per user and
 * temporary), do-not-disturb, rating prompts, upsell popup fields, stored URLs, per-device
 * quiet-time entries and marketing consent. Callers reach it through the lazily created singleton
 * and pass a Context or Activity on every call, since the object holds no data of its own beyond a
 * unit factor. Each save writes synchronously with commit, and each getter supplies its own
 * default when a key is absent. The popup readiness checks combine the two sound flags, the stored
 * sound time and the last popup time with day thresholds saved by the Firebase-named setters.
 */
package com.galdera.filo.activity.utility.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.galdera.filo.R;
import com.galdera.filo.model.Filo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static android.content.Context.MODE_PRIVATE;

public class SettingPreference {

    /**
     * Each of these strings is the name of a separate preference file passed to
     * getSharedPreferences, so clearing one file never touches the keys in another.
     */
    private static String FILO_RATING_PREFERENCE = "FILO_RATING";
    private static String FILO_STATE_PREFERENCE = "FILO_STATE_PREF";
    private static String FILO_TERMCOND_ACCEPTED = "FILO_TERMCOND_ACCEPTED";
    private static String FILO_PRIVACY_ACCEPTED = "FILO_PRIVACY_ACCEPTED";
    private static String FILO_AUDIO_PREFERENCE = "FILO_AUDIO_PREFERENCE";
    private static String FILO_CZ_PREFERENCE = "FILO_CZ_PREFERENCE";
    private static String FILO_TERMCOND_SYN = "FILO_TERMCOND_SYN";
    /**
     * These three are keys inside the FILO_STATE_PREF file rather than file names; FILO_SOUND_TIME
     * holds an epoch-millisecond timestamp, and when it is absent the getters read it as -1.
     */
    private static String PHONE_SOUND = "PHONE_SOUND";
    private static String FILO_SOUND = "FILO_SOUND";
    private static String FILO_SOUND_TIME = "FILO_SOUND_TIME";

    /**
     * Files for stored URLs and domains, upsell popup fields, marketing consent, and the temporary
     * acceptance flags that are kept apart from the per-user ones.
     */
    private static String FILO_FIREBASE_CONFIG_PREFERENCE = "FILO_FB_CONF_PREF";
    private static String FILO_UPSELL_PREFERENCE = "FILO_UPSELL_PREF";
    private static String FILO_MARKETING_PREFERENCE = "FILO_MARKETING_PREF";
    private static String FILO_MARKETING_PREFERENCE_TEMP = "FILO_MARKETING_PREF_TEMP";
    private static String FILO_TERMCOND_ACCEPTED_TEMP = "FILO_TERMCOND_ACCEPTED_TEMP";
    private static String FILO_PRIVACY_ACCEPTED_TEMP= "FILO_PRIVACY_ACCEPTED_TEMP";

    /**
     * Created on the first getInstance call and reused afterwards; all data lives in
     * SharedPreferences, so any instance reads and writes the same values.
     */
    private static SettingPreference instance = null;

    /**
     * Value written by saveRateSendVersion, so callers can compare the stored rate-send marker
     * against this one.
     */
    private static int version = 36;

    /**
     * Factor used to turn the quiet-time parameters, which are stored in seconds, into
     * milliseconds.
     */
    private long sec2millisec = 1000;

    /**
     * Lazily builds the single instance; getFiloOK also reaches the first-message flag through
     * this method.
     */
    public static SettingPreference getInstance() {
        if (instance == null) {
            instance = new SettingPreference();
        }
        return instance;
    }

    //memorizza se l'utente ha accettato la term_condition
    public void saveAcceptedTermCondition(Context context){
        // Marks acceptance globally under the terms_accepted resource key, unlike the overload
        // that takes a user id, which uses the id itself as the key in the same file.
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.terms_accepted), true);
        editor.commit();
    }

    public boolean getAcceptedTermCondition(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        // Returns false until saveAcceptedTermCondition(Context) has run, and again after the file
        // is cleared.
        return pref.getBoolean(context.getString(R.string.terms_accepted), false);
    }

    public void saveNotDisturbePreference(Context context, boolean preference){
        SharedPreferences pref = context.getSharedPreferences(FILO_AUDIO_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The clear is committed first, so after the second commit the audio file holds only the
        // do-not-disturb key; any other key put in this file is dropped.
        editor.clear();
        editor.commit();

        editor.putBoolean(context.getString(R.string.not_disturb), preference);
        editor.commit();
    }

    public boolean getNotDisturbPreference(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_AUDIO_PREFERENCE, MODE_PRIVATE);
        // False when nothing was saved, so do-not-disturb is off by default.
        return pref.getBoolean(context.getString(R.string.not_disturb), false);
    }

    public boolean getSynDataOnFirebase(Context context){
        // Reuses the terms_accepted key but in its own file, so this flag stays independent of the
        // acceptance flag.
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_SYN, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.terms_accepted), false);
    }

    public void saveSynDataOnFirebase(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_SYN, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.terms_accepted), true);
        editor.commit();
    }

    //salva il numero di stelle per il rating
    public void saveRatingStars(Context context, int stars){
        // Overwrites the previous value; getRatingStars returns -1 while nothing has been saved.
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(context.getString(R.string.starsNumber), stars);
        editor.commit();
    }

    public int getRatingStars(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        return pref.getInt(context.getString(R.string.starsNumber), -1);
    }

    public void saveRateSendVersion(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stores the class-wide version value rather than a value from the caller;
        // getRateSendVersion returns -1 until this runs.
        editor.putInt(context.getString(R.string.ratesendversion), version);
        editor.commit();
    }

    public int getRateSendVersion(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        return pref.getInt(context.getString(R.string.ratesendversion), -1);
    }
    //salva la suggestion dell'utente
    public void saveRatingDecision(Context context, String decision){
        // Reads the current count first, then writes the decision and the incremented count in one
        // commit. The counter key is the decision string itself, so each distinct decision keeps
        // its own tally in the rating file: saving "later" twice on a fresh file leaves "later"
        // mapped to 2.
        int attemps = getRatingDecisionAttemps(context, decision);

        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getString(R.string.ratingDecision), decision);
        editor.putInt(decision, ++attemps);
        Log.i(decision, "" + attemps);
        editor.commit();
    }

    public String getRatingDecision(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        // Returns null when no decision is stored under this key.
        return pref.getString(context.getString(R.string.ratedecision), null);
    }

    public int getRatingDecisionAttemps(Context context, String decision) {
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        // Zero when this decision was never saved, so the first saveRatingDecision call for it
        // stores 1.
        int attemps = pref.getInt(decision, 0);
        Log.i(decision, "" + attemps);
        return attemps;
    }

    /**
     * Both values are read back by the getters below, which fall back to 7 free days and 3
     * attempts when this has not run.
     */
    public void saveFirebaseParams(Context context, int freeDays, int maxAttemps){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(context.getString(R.string.freeDaysBeforeSuggestion), freeDays);
        editor.putInt(context.getString(R.string.maxAttemptsNumber), maxAttemps);
        editor.commit();
    }

    /**
     * Each field goes under a fixed literal key in the upsell file, and the flag and text getters
     * below read back those same literals.
     */
    public void saveFirebaseParamsUpsellPopup(Context context, boolean upsellenable, String textMessage, int days, String site, String accept, String denie, String title, String variant){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("upsellenable",upsellenable);
        editor.putInt("daysafter", days);
        editor.putString("textMessage", textMessage);
        editor.putString("site", site);
        editor.putString("title", title);
        editor.putString("denie", denie);
        editor.putString("accept", accept);
        editor.putString("variant", variant);
        editor.commit();
    }

    public int getMaxAttempsNumberFirebaseParams(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        return pref.getInt(context.getString(R.string.maxAttemptsNumber), 3);
    }

    public int getfreeDaysBeforeSuggestionFirebaseParams(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE);
        return pref.getInt(context.getString(R.string.freeDaysBeforeSuggestion), 7);
    }

    public int getDaysAfterFirebaseParams(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        // Falls back to 3 when the key is absent; this is the day threshold compared in getFiloOK
        // and getFiloOK2.
        return pref.getInt(context.getString(R.string.upsell_daysafter), 3);
    }

    public String getUpsellVariant(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        // Null means no variant was stored, whereas the text getters below return an empty string
        // instead.
        return pref.getString("variant", null);
    }

    public boolean getUpsellEnable(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        // Off unless saveFirebaseParamsUpsellPopup stored true.
        return pref.getBoolean("upsellenable", false);
    }

    public String getUpsellSiteMessages(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        return pref.getString("textMessage", "");
    }

    public String getUpsellTitle(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        return pref.getString("title", "");
    }

    public String getUpsellAccept(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        return pref.getString("accept", "");
    }

    public String getUpsellDenie(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        return pref.getString("denie", "");
    }

    public void savePhoneSound(Context context, boolean sound){
        // Stored as given on every call, unlike saveFiloSound, which writes only once.
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PHONE_SOUND, sound);
        editor.commit();
    }

    public void saveFiloSound(Context context, boolean sound, long time){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        // Writes only when no sound time is stored, so the first call wins. Later calls are
        // ignored until clearFiloStatePref empties the file. Example: a call with time 1000 on an
        // empty file stores it, and a later call with time 2000 changes neither the flag nor the
        // time.
        if(pref.getLong(FILO_SOUND_TIME, -1) == -1) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(FILO_SOUND, sound);
            editor.putLong(FILO_SOUND_TIME, time);
            editor.commit();
        }
    }

    /**
     * Decides readiness from two timers. If a popup time is stored (non-zero), the whole days
     * since that popup must exceed the upsell day threshold. Otherwise the first message must have
     * been seen and the whole days since the stored sound time must exceed it. In both branches
     * the sound time must exist and both sound flags must be true. With a threshold of 3, four
     * elapsed days pass, while 3 days and 23 hours count as 3 and fail.
     */
    public boolean getFiloOK(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        long firstTime = getLastTimeRating(context);

        boolean filoSound = pref.getBoolean(FILO_SOUND, false);
        boolean phoneSound = pref.getBoolean(PHONE_SOUND, false);

        boolean ok1 = false, ok2 = false;
        long lastTimePopup = getLastTimePopup(context);

        // getLastTimePopup returns 0, not -1, when no popup was saved, so zero selects the
        // first-time branch.
        if(lastTimePopup!=0){
            Log.i("ALLOK", "both!=0");
            if(firstTime != -1)
                if(millis2days(System.currentTimeMillis()-lastTimePopup)>getDaysAfterFirebaseParams(context)) {
                    ok2 = true; //per attivare il lastTimePopup
                    Log.i("ALLOK", "passati 3 gg dal suono(entrambi pronti)");
                }
        }else{
            if(getInstance().getFirstMessage(context))
                if(firstTime != -1) {
                    if (millis2days(System.currentTimeMillis() - firstTime) > getDaysAfterFirebaseParams(context)) {
                        ok1 = true; //per attivare il firsttime
                        Log.i("ALLOK", "passata 1 ");
                    }
                }
        }

        if((ok1 || ok2) && filoSound && phoneSound)
            return true;
        return false;
    }

    /**
     * Uses only the sound time and the same threshold, with no popup timer and no first-message
     * check; the comparison is >=, so with a threshold of 3, exactly three whole days already
     * pass.
     */
    public boolean getFiloOK2(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        long firstTime = getLastTimeRating(context);

        boolean filoSound = pref.getBoolean(FILO_SOUND, false);
        boolean phoneSound = pref.getBoolean(PHONE_SOUND, false);

        boolean ok1 = false;
        if(firstTime != -1){
            if(millis2days(System.currentTimeMillis()-firstTime)>=getDaysAfterFirebaseParams(context)) {
                ok1 = true; //per attivare il firsttime
                Log.i("ALLOK", "sono passati 3 giorni");
            }
        }

        if(ok1 && filoSound && phoneSound)
            return true;
        return false;
    }

    /**
     * Same shape as getFiloOK2, but the threshold is the free-days parameter, which defaults to 7
     * instead of 3.
     */
    public boolean getFiloOKOriginal(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        long firstTime = getLastTimeRating(context);

        boolean filoSound = pref.getBoolean(FILO_SOUND, false);
        boolean phoneSound = pref.getBoolean(PHONE_SOUND, false);

        boolean ok1 = false;
        if(firstTime != -1){
            if(millis2days(System.currentTimeMillis()-firstTime)>=getfreeDaysBeforeSuggestionFirebaseParams(context)) {
                ok1 = true; //per attivare il firsttime
                Log.i("ALLOK", "sono passati 3 giorni");
            }
        }

        if(ok1 && filoSound && phoneSound)
            return true;
        return false;
    }

    //method which set firsttime
    public void saveLastTimeRating(Context context){
        // Sets the sound time used by the getFiloOK checks to now and leaves the FILO_SOUND flag
        // untouched; once a time is present, saveFiloSound stops writing.
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        pref.getLong(FILO_SOUND_TIME, -1);

        SharedPreferences.Editor editor = pref.edit();
        // The removal is committed before the put, and the second commit stores the current time,
        // so the key ends with the new value.
        editor.remove(FILO_SOUND_TIME);
        editor.commit();
        editor.putLong(FILO_SOUND_TIME, System.currentTimeMillis());
        editor.commit();
    }

    public void saveLastTimePopup(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored under a literal key and read back by getLastTimePopup with a default of 0.
        editor.putLong("lastTimePopup", System.currentTimeMillis());
        Log.i("ALLOK", "lastTimePopup "+ System.currentTimeMillis());
        editor.commit();
    }

    public long getLastTimePopup(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        long x = pref.getLong("lastTimePopup", 0);
        Log.i("ALLOK", "getLastTimePopup "+x);
        return x;
    }

    //method saving the fact that the first message has already been seen
    public void saveFirstMessage(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The first-time branch of getFiloOK requires this flag to be set.
        editor.putBoolean(context.getString(R.string.firstMessage), true);
        editor.commit();
    }

    //method to retreive when u start sound notification from the last rating popup
    public long getLastTimeRating(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        // -1 means no sound time is stored; every readiness check treats that as not ready.
        return pref.getLong(FILO_SOUND_TIME, -1);
    }

    public boolean getFirstMessage(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.firstMessage), false);
    }

    /**
     * Empties the whole state file: both sound flags, the sound time, the popup time and the
     * first-message flag.
     */
    public void clearFiloStatePref(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_STATE_PREFERENCE, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Clears only the state, rating, upsell and quiet-time files; acceptance flags, stored URLs,
     * marketing data and the audio file keep their values.
     */
    public void clearPreference(Context context){
        clearFiloStatePref(context);
        clearRatingPreference(context);
        clearUpsellPreference(context);
        clearFiloCZPref(context);
    }

    public void clearRatingPreference(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_RATING_PREFERENCE, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public void clearUpsellPreference(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    public void clearFiloCZPref(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    //method which convert milliseconds in days
    private int millis2days(long millis){
        // Counts whole days by integer division and drops the remainder: 86,400,000 ms is one day,
        // so 172,800,000 gives 2 and 259,199,999 still gives 2.
        int days = (int) (millis /(1000 * 60 * 60 * 24));
        Log.i("DAYS", ""+days);
        return days;
    }

    /**
     * Both values are kept in seconds, and the getters convert them to milliseconds on read.
     */
    public void saveFirebaseCZParams(Activity activity, long delay, long silentinterval){
        SharedPreferences pref = activity.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(activity.getString(R.string.android_cz_delay), delay);
        editor.putLong(activity.getString(R.string.android_cz_silentinterval), silentinterval);
        editor.commit();
    }

    public long getCZFirebaseParamsDelay(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        // An absent key yields -1, which the multiplication turns into -1000; a stored 30 comes
        // back as 30000.
        long seconds = pref.getLong(context.getString(R.string.android_cz_delay), -1);
        return seconds * sec2millisec;
    }

    public long getCZFirebaseParamsSilentInterval(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        long seconds = pref.getLong(context.getString(R.string.android_cz_silentinterval), -1);
        return seconds * sec2millisec;
    }

    public void saveCZPreferenceNotDisturb(Activity act, Filo filo, String time, String timeSet, String timeNow){

        // Each device gets one entry in the quiet-time file, keyed by its address and holding
        // three space-separated fields. getCZPreferenceNotDisturb splits them back at the first
        // two spaces, so the first two fields may not contain a space.
        SharedPreferences pref = act.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        Log.i("LAST_SAVE_CZ", filo.getAddress()+" "+pref.getString(filo.getAddress(), ""));
        // The remove and the put are committed together and the put wins, so the entry is simply
        // replaced.
        edit.remove(filo.getAddress());
        edit.putString(filo.getAddress(), time+" "+timeSet+" "+timeNow);
        Log.i("SAVE_CZ", filo.getAddress()+" "+time+" "+timeSet+" "+timeNow);
        edit.commit();
    }

    /**
     * Returns the stored option as an int plus a display label. When the option is "3", the other
     * two fields are joined as hour:minute. Otherwise they are added as epoch milliseconds; if
     * that moment is still in the future, it is formatted as a zero-padded time, and if not, the
     * label stays empty while the option is still returned.
     */
    public Pair<Integer, String> getCZPreferenceNotDisturb(Context act, Filo filo){
        SharedPreferences pref = act.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);

        String v = pref.getString(filo.getAddress(), "");
        String time = "";
        String timeSet = "";
        String timeNow = "";
        if(!v.equals("")) {
            // Splits at the first space for the option, then at the next space of the remainder:
            // "3 22 30" gives option "3", timeSet "22" and timeNow "30". An entry with fewer than
            // two spaces makes substring throw, because indexOf returns -1.
            int x = v.indexOf(" ");
            time = v.substring(0, x);

            v = v.substring(x + 1);
            x = v.indexOf(" ");
            timeSet = v.substring(0, x);
            timeNow = v.substring(x + 1);
            Log.i("GET_CZ1", filo.getAddress() + " " + time + " " + timeSet + " " + timeNow);
        } else {
            // Nothing saved for this device: no option index and no label.
            return new Pair<>(-1, "");
        }
        String dataLabel = "";
        if(time.equals("3")) {
            // Builds the label straight from the two stored fields, for example the until string
            // followed by 22:30, with no parsing or padding.
            dataLabel = act.getString(R.string.until)+" "+timeSet+":"+timeNow;

        } else {
            // Both fields must be numeric here, and their sum is treated as an absolute
            // epoch-millisecond deadline.
            long convertedData = Long.parseLong(timeSet) + Long.parseLong(timeNow);
            long now = System.currentTimeMillis();
            if(convertedData>now) {
                Date date = new Date(convertedData);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // formatting loads the date into the formatter's calendar
                String dateNow = sdf.format(date);
                Calendar mydate = sdf.getCalendar();

                // Hours and minutes come from the formatter's calendar, so they are in the default
                // time zone.
                long hoursNow = mydate.get(Calendar.HOUR_OF_DAY);
                long minutesNow = mydate.get(Calendar.MINUTE);

                String hour = "";
                // Pads single digits, so 9 hours and 5 minutes become 09:05.
                if (hoursNow > 9)
                    hour += "" + hoursNow;
                else
                    hour += "0" + hoursNow;

                if (minutesNow > 9)
                    hour += ":" + minutesNow;
                else
                    hour += ":0" + minutesNow;

                dataLabel = act.getString(R.string.until)+" "+hour;
            }
        }
        Log.i("GET_CZ", filo.getAddress()+" "+dataLabel);
        // Integer.parseInt requires the option field to be an integer string; otherwise it throws.
        return new Pair<>(Integer.parseInt(time), dataLabel);
    }

    public String getUpsellSiteURL(Activity activity){
        SharedPreferences pref = activity.getSharedPreferences(FILO_UPSELL_PREFERENCE, MODE_PRIVATE);
        // Empty string, not null, when no upsell site is stored.
        return pref.getString("site", "");
    }

    public String getTermsAndConditionUrl(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        // The terms URL shares the terms-acceptance file, so it survives clearPreference; null
        // until saved.
        return pref.getString(activity.getString(R.string.terms_url_onfb), null);
    }
    public void saveTermsAndConditionUrl(Activity activity, String url) {
        SharedPreferences pref = activity.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(activity.getString(R.string.terms_url_onfb), url);
        editor.commit();
    }

    public String getBuyNowUrl(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(FILO_FIREBASE_CONFIG_PREFERENCE, MODE_PRIVATE);
        // Null until saveBuyNowUrl has stored a value.
        return pref.getString(activity.getString(R.string.buy_now_url_onfb), null);
    }
    public void saveBuyNowUrl(Activity activity, String url) {
        SharedPreferences pref = activity.getSharedPreferences(FILO_FIREBASE_CONFIG_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(activity.getString(R.string.buy_now_url_onfb), url);
        editor.commit();
    }

    public String getSupportDomain(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILO_FIREBASE_CONFIG_PREFERENCE, MODE_PRIVATE);
        // Reads with a Context, while the setter needs an Activity; null when unset.
        return pref.getString(context.getString(R.string.zd_domain), null);
    }
    public void saveSupportDomain(Activity activity, String url) {
        SharedPreferences pref = activity.getSharedPreferences(FILO_FIREBASE_CONFIG_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(activity.getString(R.string.zd_domain), url);
        editor.commit();
    }

    public void saveTutorialCZSeen(Activity activity){
        SharedPreferences pref = activity.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored in the quiet-time file, so clearFiloCZPref and clearPreference reset it to
        // unseen.
        editor.putBoolean(activity.getString(R.string.tutorial_cz_seen), true);
        editor.commit();
    }

    public boolean getTutorialCZSeen(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.tutorial_cz_seen), false);
    }

    public void saveCZButtonPressed(Activity activity){
        SharedPreferences pref = activity.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Lives in the same file as the tutorial flag, so the same clears reset it.
        editor.putBoolean(activity.getString(R.string.cz_button_pressed), true);
        editor.commit();
    }

    public boolean getCZButtonPressed(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_CZ_PREFERENCE, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.cz_button_pressed), false);
    }

    public void saveUserInf(String name, String email, Context context, String userId){
        // Each user id names its own preference file, which holds that user's name and email.
        SharedPreferences pref = context.getSharedPreferences(userId, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("name", name);
        editor.putString("email", email);
        editor.commit();
    }

    public Map<String, String> getUserInf(String userId, Context context){
        // The map always has both keys; a value is null when nothing was saved for that user.
        Map<String, String> map = new HashMap<>();
        SharedPreferences pref = context.getSharedPreferences(userId, MODE_PRIVATE);
        String name = pref.getString("name", null);
        String email = pref.getString("email", null);
        map.put("name", name);
        map.put("email", email);
        return map;
    }

    public void savePrivacyUrl(Activity activity, String url) {
        // The privacy URL lives in the terms file, beside the terms URL and the acceptance flags.
        SharedPreferences pref = activity.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(activity.getString(R.string.privacypolicy_url_onfb), url);
        editor.commit();
    }

    public String getPrivacyUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        return pref.getString(context.getString(R.string.privacypolicy_url_onfb), null);
    }

    public void saveSubscribeNewsletter(Context context, boolean preference, String userId){
        // One slot only: saving for a new user id replaces the previous user's id and flag.
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getString(R.string.user_id), userId);
        editor.putBoolean(context.getString(R.string.subscribed), preference);
        editor.commit();
    }

    public boolean getSubscribeNewsletter(Context context, String userId){
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE, MODE_PRIVATE);
        String dbUserId = pref.getString(context.getString(R.string.user_id), null);

        // The flag counts only when the stored id equals the one asked for; a different or missing
        // id gives false.
        if(dbUserId != null && dbUserId.equals(userId))
            return pref.getBoolean(context.getString(R.string.subscribed), false);
        else
            return false;
    }

    //memorizza se l'utente ha accettato la term_condition
    public void saveAcceptedTermCondition(Context context, String userId){
        // The user id is the key, so each user gets an independent flag in the shared terms file.
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(userId, true);
        editor.commit();
    }

    public boolean getAcceptedTermCondition(Context context, String userId){
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED, MODE_PRIVATE);
        return pref.getBoolean(userId, false);
    }

    //memorizza se l'utente ha accettato la privacy policy
    public void savePrivacyPolicyAccepted(Context context, String userId){
        // Same per-user scheme as the terms overload, but in its own privacy file.
        SharedPreferences pref = context.getSharedPreferences(FILO_PRIVACY_ACCEPTED, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(userId, true);
        editor.commit();
    }

    public boolean getPrivacyPolicyAccepted(Context context, String userId){
        SharedPreferences pref = context.getSharedPreferences(FILO_PRIVACY_ACCEPTED, MODE_PRIVATE);
        return pref.getBoolean(userId, false);
    }

    /**
     * Temporary flags live in their own files, so clearAllTermAndPrivacyTempPreference can drop
     * them without touching the per-user acceptance flags.
     */
    public void saveAcceptedPrivacyTemp(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_PRIVACY_ACCEPTED_TEMP, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.privacy_accepted), true);
        editor.commit();
    }
    public void saveAcceptedTermConditionTemp(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED_TEMP, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.terms_accepted), true);
        editor.commit();
    }

    public boolean getAcceptedTermConditionTemp(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED_TEMP, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.terms_accepted), false);
    }

    public boolean getAcceptedPrivacyPolicyTemp(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_PRIVACY_ACCEPTED_TEMP, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.privacy_accepted), false);
    }

    public Boolean getShowedNewsletter(Context context){
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE_TEMP, MODE_PRIVATE);
        // Boolean.parseBoolean(null) is false, so the default is false and the boxed result is
        // never null.
        return pref.getBoolean(context.getString(R.string.subscribed), Boolean.parseBoolean(null));
    }
    public boolean getSubscribeNewsletter(Context context){
        // Reads the temporary marketing file, not the one the two-argument overload checks against
        // a user id.
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE_TEMP, MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.subscribed), false);
    }
    public void saveSubscribeNewsletterTemp(Context context, boolean preference){
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE_TEMP, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.subscribed), preference);
        editor.commit();
    }

    public void clearNewsletterTempPreference(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_MARKETING_PREFERENCE_TEMP, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    public void clearPrivacyTempPreference(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_PRIVACY_ACCEPTED_TEMP, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    public void clearTermConditionTempPreference(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(FILO_TERMCOND_ACCEPTED_TEMP, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Empties the three temporary files: terms, privacy and newsletter.
     */
    public void clearAllTermAndPrivacyTempPreference(Context context){
        clearTermConditionTempPreference(context);
        clearPrivacyTempPreference(context);
        clearNewsletterTempPreference(context);
    }

    public void saveNewsletterUrl(Activity activity, String url) {
        // Stored in the marketing file, which clearPreference leaves alone.
        SharedPreferences pref = activity.getSharedPreferences(FILO_MARKETING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(activity.getString(R.string.newsletter_url_onfb), url);
        editor.commit();
    }

    public String getNewsletterUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE, MODE_PRIVATE);
        return pref.getString(context.getString(R.string.newsletter_url_onfb), null);
    }

    public void saveActiveCampaignKey(Activity activity, String key) {
        SharedPreferences pref = activity.getSharedPreferences(FILO_MARKETING_PREFERENCE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(activity.getString(R.string.api_key_ac), key);
        editor.commit();
    }
    public String getActiveCampaignKey(Context context) {
        SharedPreferences pref = context.getSharedPreferences(FILO_MARKETING_PREFERENCE, MODE_PRIVATE);
        // When no key was saved, falls back to the value in the ac_key string resource.
        return pref.getString(context.getString(R.string.api_key_ac), context.getString(R.string.ac_key));
    }
}
