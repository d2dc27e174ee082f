/*
 * Chooses and starts the next screen at each navigation point of the app, usually finishing the
 * calling activity. Most choices rest on getListSize, the number of devices the repository holds
 * for the user, and on whether the Firebase user is missing, anonymous or fully signed in. Zero
 * devices lead to the empty-list screen, one to the detail screen, and more to the list. Private
 * helpers build the intents: goToActivity adds the caller's class name as PARENT_ACTIVITY, while
 * goToActivityAndFilo passes a device and two control flags. The deprecated methods route on the
 * stored terms-accepted flag.
 */
package com.galdera.filo.activity.utility.utils;

import android.app.Activity;
import android.content.Intent;

import com.galdera.filo.activity.AppSetup;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.DetailActivity;
import com.galdera.filo.activity.DetailSettings;
import com.galdera.filo.activity.HomeActivity;
import com.galdera.filo.activity.ListActivity;
import com.galdera.filo.activity.SetupFiloNameCategory;
import com.galdera.filo.activity.TermsConditionActivity;
import com.galdera.filo.activity.TutorialActivity;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.EmptyListActivity;
import com.galdera.filo.activity.login.SignupActivity;
import com.galdera.filo.activity.login.SignupWelcome;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;

public class NavigationUtility {


    public NavigationUtility() {
        Log.i("NAV","va");

    }

    /**
     * If terms were accepted, it routes by device count; otherwise it goes to the home screen. The
     * splash screen is finished either way.
     */
    @Deprecated
    public void splashScreenNavigation(Activity activity) {

        int listSize = getListSize(activity);

        if (SettingPreference.getInstance().getAcceptedTermCondition(activity))
            goToActivityIFsize(activity, listSize);
        else
            goToHome(activity);

        activity.finish();
    }
    /**
     * With no user: zero devices goes home, any devices go to login. An anonymous user goes to the
     * signup welcome screen. A signed-in user is routed by device count.
     */
    public void splashScreenNavigationByUser(Activity activity) {

        int listSize = getListSize(activity);

        if(FirebaseAuth.getInstance().getCurrentUser()==null)
        {
            if(listSize==0)
                goToHome(activity);
            else
                goToLogin(activity);
        }
        else
        {
            if(FirebaseAuth.getInstance().getCurrentUser().isAnonymous())
                goToWelcomeSignin(activity);
            else
                goToActivityIFsize(activity, listSize);
        }

        activity.finish();

    }

    /**
     * With zero devices it opens the chooser. Otherwise it opens the detail screen for one device
     * or the list for more.
     */
    public void signUpNavigation(Activity activity) {

        int listSize = getListSize(activity);

        if (listSize==0)
            goToChooseFiloOrFiloTag(activity);
        else

            goToActivityIFsize(activity, listSize);

        activity.finish();
    }
    /**
     * Finishes the caller itself, and signUpNavigation calls finish on it again afterwards.
     */
    private void goToChooseFiloOrFiloTag(Activity activity) {
        activity.startActivity(new Intent(activity, ChooseFiloOrFiloTag.class));
        activity.finish();
    }

    /**
     * This and the next two public helpers finish the caller right after starting their screen.
     */
    public void goToEmpyList(Activity activity) {
        activity.startActivity(new Intent(activity, EmptyListActivity.class));
        activity.finish();
    }

    public void goToLogin(Activity activity) {
        activity.startActivity(new Intent(activity, ActivityLogin.class));
        activity.finish();
    }
    public void goToWelcomeSignin(Activity activity) {
        activity.startActivity(new Intent(activity, SignupWelcome.class));
        activity.finish();
    }

    public void splashScreenBack(Activity activity) {
        activity.finish();
    }



    @Deprecated
    public void tutorialSkipOrEnd(Activity activity) {

        int listSize = getListSize(activity);

        if (SettingPreference.getInstance().getAcceptedTermCondition(activity))
            goToActivityIFsizeTerms(activity, listSize);
        else
            goToTermAndCondition(activity);

        activity.finish();
    }

    @Deprecated
    public void tutorialBack(Activity activity) {


        goToHome(activity);


        activity.finish();
    }

    /**
     * When the terms flag is not set, it only finishes the caller without opening anything.
     */
    @Deprecated
    public void termsConditionAccepted(Activity activity) {

        int listSize = getListSize(activity);

        if (SettingPreference.getInstance().getAcceptedTermCondition(activity))
            goToActivityIFsizeTerms(activity, listSize);

        activity.finish();
    }


    /**
     * Only an accepted flag closes the screen. Otherwise home is opened and the terms screen stays
     * in the back stack beneath it.
     */
    @Deprecated
    public void termsConditionBack(Activity activity) {
        if (SettingPreference.getInstance().getAcceptedTermCondition(activity))
            activity.finish();
        else
            goToHome(activity);
    }

    public void connectFiloBack(Activity activity) {

        int listSize = getListSize(activity);
        goToActivityIFsizeTerms(activity, listSize);
        activity.finish();
    }

    public void connectFiloSuccess(Activity activity) {
        activity.finish();
    }

    public void setupNameCategoryBack(Activity activity) {
        int listSize = getListSize(activity);
        goToActivityIFsize(activity, listSize);
        activity.finish();
    }

    /**
     * More than one device opens the list; one or zero opens the detail screen, which also gets
     * PARENT_ACTIVITY. The device is attached in both cases. For example, listSize 1 goes to
     * DetailActivity.
     */
    public void setupNameCategory(Activity activity, Filo filo) {

        int listSize = getListSize(activity);
        Intent intent;
        if (listSize > 1)
            intent = new Intent(activity, ListActivity.class);
        else {
            intent = new Intent(activity, DetailActivity.class);
            intent.putExtra("PARENT_ACTIVITY", activity.getComponentName().getClassName());
        }
        intent.putExtra("FILO", filo);
        activity.startActivity(intent);
        activity.finish();
    }

    public void settingsDeleteFilo(Activity activity) {
        int listSize = getListSize(activity);
        goToActivityIFsize(activity, listSize);
        activity.finish();
    }

    /**
     * Unlike settingsCZBack, this leaves the calling activity running.
     */
    public void settingsBack(Activity activity, Filo filo, boolean controlBT, boolean controlGeneral) {
        goToDetailFilo(activity, filo, controlBT, controlGeneral);
    }

    public void settingsCZBack(Activity activity, Filo filo, boolean controlBT, boolean controlGeneral) {
        goToSettings(activity, filo, controlBT, controlGeneral);
        activity.finish();
    }

    /**
     * With zero or one device it only finishes, returning to whatever screen is beneath.
     */
    public void detailBack(Activity activity) {
        int listSize = getListSize(activity);
        if (listSize > 1)
            goToList(activity);

        activity.finish();
    }

    public void editNameCategoryBackOrEdit(Activity activity, Filo filo, boolean controlBT, boolean controlGeneral) {
        goToSettings(activity, filo, controlBT, controlGeneral);
        activity.finish();
    }

    /**
     * The three conditions exclude each other, and a list size is never negative, so exactly one
     * screen starts.
     */
    private void goToActivityIFsize(Activity activity, int listSize) {

        if (listSize == 0) {
            goToEmpyList(activity);
        }
        if (listSize == 1) {
            goToDetail(activity);
        }
        if (listSize > 1) {
            goToList(activity);
        }
    }

    /**
     * Routes exactly like goToActivityIFsize.
     */
    private void goToActivityIFsizeTerms(Activity activity, int listSize) {

        if (listSize == 0)
            goToEmpyList(activity);
        if (listSize == 1)
            goToDetail(activity);
        if (listSize > 1)
            goToList(activity);

    }

    public void goToAppSetup(Activity activity) {
        goToActivity(activity, AppSetup.class);
    }

    private void goToList(Activity activity) {
        goToActivity(activity, ListActivity.class);
    }

    private void goToDetail(Activity activity) {
        goToActivity(activity, DetailActivity.class);
    }

    private void goToDetailFilo(Activity activity, Filo filo, boolean controlBT, boolean controlGeneral) {
        goToActivityAndFilo(activity, DetailActivity.class, filo, controlBT, controlGeneral);
    }

    private void goToSettings(Activity activity, Filo filo, boolean controlBT, boolean controlGeneral) {
        goToActivityAndFilo(activity, DetailSettings.class, filo, controlBT, controlGeneral);
    }

    private void goToSetupNameCategory(Activity activity) {
        goToActivity(activity, SetupFiloNameCategory.class);
    }

    private void goToHome(Activity activity) {
        goToActivity(activity, HomeActivity.class);
    }

    private void goToTermAndCondition(Activity activity) {
        goToActivity(activity, TermsConditionActivity.class);
    }

    /**
     * Any exception while adding PARENT_ACTIVITY is swallowed, and the screen still starts without
     * that extra.
     */
    private void goToActivity(Activity activity, Class activityDestination) {
        Intent intent = new Intent(activity, activityDestination);
        try {
            intent.putExtra("PARENT_ACTIVITY", activity.getComponentName().getClassName());
        }catch (Exception e){}
        activity.startActivity(intent);
    }

    /**
     * Adds no PARENT_ACTIVITY extra. The targets receive the device under FILO and the flags under
     * CONTROL_BT and CONTROL_GENERAL.
     */
    private void goToActivityAndFilo(Activity activity, Class activityDestination, Filo filo, boolean controlBT, boolean controlGeneral) {
        Intent intent = new Intent(activity, activityDestination);
        intent.putExtra("FILO", filo);
        intent.putExtra("CONTROL_BT", controlBT);
        intent.putExtra("CONTROL_GENERAL", controlGeneral);
        activity.startActivity(intent);
    }

    /**
     * goToLogin already finishes the caller, so this second finish repeats it.
     */
    public void pressLogout(Activity activity) {
        goToLogin(activity);
        activity.finish();
    }

    /**
     * Opens the tutorial only when no user is signed in and no devices are stored. In every case
     * the login screen is finished.
     */
    public void loginBack(Activity activity) {
        int listSize = getListSize(activity);

        if (FirebaseAuth.getInstance().getCurrentUser()==null && listSize == 0)
            goToTutorial(activity);
        activity.finish();
    }

    public void goToTutorial(Activity activity) {
        goToActivity(activity, TutorialActivity.class);

    }

    public void welcomeSigninBack(Activity activity) {
        int listSize = getListSize(activity);
        if (FirebaseAuth.getInstance().getCurrentUser()==null && listSize == 0)

            goToTutorial(activity);

        activity.finish();
    }

    public void goToSignup(Activity activity) {
        goToActivity(activity,SignupActivity.class);
        activity.finish();

    }

    /**
     * Queries the repository on each call without caching, so every routing decision sees the
     * current count.
     */
    public int getListSize(Activity activity) {
        return Repository.getInstance(activity).getFiloDeviceByUser().size();
    }

    /**
     * Passes the chosen device type under CHOOSED and leaves the chooser running.
     */
    public void gotoAppSetup(ChooseFiloOrFiloTag chooseFiloOrFiloTag, String deviceType) {
        Intent intent = new Intent(chooseFiloOrFiloTag, AppSetup.class);
        intent.putExtra("CHOOSED", deviceType);
        chooseFiloOrFiloTag.startActivity(intent);
    }
}
