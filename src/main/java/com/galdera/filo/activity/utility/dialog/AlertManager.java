/*
 * Builds and shows the alert dialogs for one activity: errors, a password-reset confirmation,
 * device deletion, logout confirmation, and a chain of rating, support and upsell prompts.
 * showRate uses the stored stars and recorded decisions to choose between firstRate and
 * dialogGoToRate. The star choice in firstRate leads to dialogGoToRate or dialogGoToSupport, and
 * each button there saves a decision in SettingPreference that later showRate calls read back.
 * showSite opens dialogGoToSite only while getFirstMessage is false, and dialogGoToSite then calls
 * saveFirstMessage. The rating, support and upsell buttons also log events through AppMetrics.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.DetailActivity;
import com.galdera.filo.activity.DetailSettings;
import com.galdera.filo.activity.SplashScreenActivity;
import com.galdera.filo.activity.utility.ManageUserContact;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;

public class AlertManager {
	/**
	 * The hosting activity supplies resources, inflaters, dialogs and intents; gotoSupport and
	 * removeFiloFromFirebase cast it to concrete activity types.
	 */
	private final Activity m_context;

	public AlertManager(Activity m_context) {
		super();
		this.m_context = m_context;
	}

	/**
	 * Tells the user the reset email was sent; pressing OK dismisses the dialog and also finishes
	 * the hosting activity, so the user leaves that screen.
	 */
	public void showForgotPwdEmailSent() {
		AlertDialog dialog = new AlertDialog.Builder(m_context).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		String ok = m_context.getResources().getString(R.string.generic_ok);
		String message = m_context.getResources().getString(
				R.string.email_forgotpsw_sent);

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						m_context.finish();
					}
				});
		// An exception thrown by show() is caught and ignored, and no dialog appears; the other
		// dialog methods follow the same pattern.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the given text with no title bar and a single OK button that only dismisses the
	 * dialog.
	 */
	public void showError(String errorMessage) {
		AlertDialog dialog = new AlertDialog.Builder(m_context).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		String ok = m_context.getResources().getString(R.string.generic_ok);
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		dialog.setMessage(errorMessage);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Asks the user to confirm deleting a device. The message is empty when filo is null, the FILO
	 * type gets a text formatted with the device name, and any other type gets the tag text.
	 */
	public void showDeleteFilo(final Filo filo) {
		AlertDialog dialog = new AlertDialog.Builder(m_context).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		String cancelText = m_context.getResources().getString(
				R.string.generic_no);
		String confirmText = m_context.getResources().getString(
				R.string.generic_ok);

		String message = "";
		if (filo != null) {
			if (filo.getType().equals(FiloType.FILO))
				message = m_context.getResources().getString(
						R.string.delete_filo_message,
						m_context.getResources()
								.getString(R.string.device_name));
			else
				message = m_context.getResources().getString(
						R.string.delete_filotag_message);
		}

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		dialog.setMessage(message);
		// The neutral button carries the "no" label and only dismisses the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelText,
				cancelListener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a null filo, pressing OK performs no action here.
						if (filo != null) {
							try {

								// Asks MyService to disconnect the device, passing the Filo itself
								// as the FILO extra, before the stored record is flagged as
								// deleted.
								Intent disconnectIntent = new Intent(m_context,
										MyService.class);
								disconnectIntent
										.setAction(ServiceAction.DISCONNECT);
								disconnectIntent.putExtra("FILO", filo);
								m_context.startService(disconnectIntent);

								// Marks the device deleted with the value 1 and persists that
								// change through the repository.
								filo.setDeleted(1);
								Repository.getInstance(m_context)
										.updateFiloDeleted(filo);
								// Blocks the calling thread for one second, then navigates away
								// through settingsDeleteFilo.
								Thread.sleep(1000);
								NavigationUtility util = new NavigationUtility();
								util.settingsDeleteFilo(m_context);
							} catch (Exception e) {
								e.printStackTrace();
								Log.i("ALERT MANAGER",
										"HUSTON PROBLEM DURING DELETE FILO");
								dialog.dismiss();
							}
						}
					}
				});
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Confirms logout with a "no" button that only dismisses the dialog and an OK button whose
	 * action the caller supplies.
	 */
	public void showErrorLogout(
			DialogInterface.OnClickListener onClickPositiveActionListener) {
		AlertDialog dialog = new AlertDialog.Builder(m_context).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		String cancelText = m_context.getResources().getString(
				R.string.generic_no);
		String confirmText = m_context.getResources().getString(
				R.string.generic_ok);

		String message = m_context.getResources().getString(
				R.string.error_logout);

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelText,
				cancelListener);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText,
				onClickPositiveActionListener);
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	private void removeFiloFromFirebase(List<Filo> filos) {
		((DetailSettings) m_context).updateFirebase(filos);
	}

	/**
	 * Invites the user to rate the app, naming it in the title and tip. Each button saves a
	 * decision key, and showRate later counts those keys with getRatingDecisionAttemps to decide
	 * whether to ask again.
	 */
	public void dialogGoToRate() {

		final View viewDialog = m_context.getLayoutInflater().inflate(
				R.layout.gotorate, null);

		TextView rateTile = (TextView) viewDialog.findViewById(R.id.rate_title);
		rateTile.setText(m_context.getString(R.string.rate_title,
				m_context.getString(R.string.app_name)));

		TextView rateTip = (TextView) viewDialog.findViewById(R.id.rate_tip);
		rateTip.setText(m_context.getString(R.string.rate_tip,
				m_context.getString(R.string.app_name)));

		final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

		builder.setView(viewDialog);

		final AlertDialog updatedAlertDialog = builder.create();
		updatedAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				m_context.getString(R.string.ratenotnow),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saved under rateNotNowDec; showRate stops offering this dialog once
						// these attempts reach the configured maximum.
						SettingPreference.getInstance().saveRatingDecision(
								m_context, m_context.getString(R.string.rateNotNowDec));

						updatedAlertDialog.dismiss();
						AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_rating_notnow));
					}
				});
		updatedAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				m_context.getString(R.string.ratefilo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saved under rateFiloDec; a single such record is enough for showRate to
						// stop offering this dialog.
						SettingPreference.getInstance().saveRatingDecision(
								m_context, m_context.getString(R.string.rateFiloDec));
						gotoPlayStore();

						updatedAlertDialog.dismiss();
						AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_rating_rate));
					}
				});



		// The display event is logged and the rating time saved as soon as the dialog is shown,
		// whichever button is pressed later.
		AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_rating_event));

		updatedAlertDialog.show();
		SettingPreference.getInstance().saveLastTimeRating(m_context);
	}

	/**
	 * Shows an upsell dialog, but only when upsell is enabled; its title, message, button labels
	 * and target address all come from stored settings. The variant is set as an analytics user
	 * property and sent as the "variant" dimension on every event this dialog logs, while the
	 * remote flag is only written to the log.
	 */
	public void dialogGoToSite(boolean remote) {

		if (SettingPreference.getInstance().getUpsellEnable(m_context)) {
			final String upsellVariant = SettingPreference.getInstance().getUpsellVariant(m_context);
			FirebaseAnalytics.getInstance(m_context).setUserProperty("upsell_variant", upsellVariant);
			Log.i("ALLOK", "dialoGoToSite " + remote);

			final View viewDialog = m_context.getLayoutInflater().inflate(
					R.layout.gotosite, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

			builder.setView(viewDialog);

			TextView txtUpSell = (TextView) viewDialog.findViewById(R.id.upsell_content);

			final String siteMessage = SettingPreference.getInstance().getUpsellSiteMessages(
					m_context);
			final String siteURL = SettingPreference.getInstance().getUpsellSiteURL(
					m_context);

			txtUpSell.setText(siteMessage);

			final String accept = SettingPreference.getInstance().getUpsellAccept(
					m_context);
			final String denie = SettingPreference.getInstance().getUpsellDenie(
					m_context);
			final AlertDialog updatedAlertDialog = builder.create();

			TextView txtTitle;
			txtTitle = (TextView) viewDialog.findViewById(R.id.upsell_title);
			final String title = SettingPreference.getInstance().getUpsellTitle(
					m_context);
			final HashMap<String, String> dimension = new HashMap<>();
			dimension.put("variant", upsellVariant);

			updatedAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, denie,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppMetrics.getInstance(m_context).logComplexEvent(m_context.getString(R.string.popup_upsell_denie), dimension);

							updatedAlertDialog.dismiss();
						}
					});
			updatedAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, accept,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppMetrics.getInstance(m_context).logComplexEvent(m_context.getString(R.string.popup_upsell_accept), dimension);

							// siteURL comes straight from stored settings; an empty address or one no
							// app handles opens nothing.
							Uri uri = Uri.parse(siteURL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							try {
								m_context.startActivity(intent);
							} catch (ActivityNotFoundException e) {

							}

						}
					});


			txtTitle.setText(title);
			// Nothing to show when every upsell text is empty
			if (siteMessage.isEmpty() && accept.isEmpty() && denie.isEmpty() && title.isEmpty()) {
				// When all four texts are empty, a no-value event is logged instead and the dialog
				// is never shown.
				AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_upsell_noValue));
			} else {
				AppMetrics.getInstance(m_context).logComplexEvent(m_context.getString(R.string.popup_upsell_content), dimension);
				updatedAlertDialog.show();
			}

		}


		// These saves run even when upsell is disabled or the dialog had no content, so the
		// first-message flag and both timestamps are updated on every call.
		SettingPreference.getInstance().saveFirstMessage(m_context);
		SettingPreference.getInstance().saveLastTimeRating(m_context);
		SettingPreference.getInstance().saveLastTimePopup(m_context);

	}

	/**
	 * Offers contact with support. Decisions are saved under rateNotThanksDec or rateContactUsDec,
	 * and the rating time is saved once the dialog is shown.
	 */
	public void dialogGoToSupport() {

		final View viewDialog = m_context.getLayoutInflater().inflate(
				R.layout.ratetosupport, null);

		TextView rateTip = (TextView) viewDialog
				.findViewById(R.id.rate_supporttip);
		rateTip.setText(m_context.getString(R.string.rate_supporttip,
				m_context.getString(R.string.app_name)));

		final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

		builder.setView(viewDialog);

		final AlertDialog updatedAlertDialog = builder.create();
		updatedAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				m_context.getString(R.string.ratenothanks),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SettingPreference.getInstance().saveRatingDecision(
								m_context, m_context.getString(R.string.rateNotThanksDec));
						updatedAlertDialog.dismiss();
						AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_help_nothanks));
					}
				});
		updatedAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				m_context.getString(R.string.ratecontactus),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SettingPreference.getInstance().saveRatingDecision(
								m_context, m_context.getString(R.string.rateContactUsDec));
						gotoSupport();
						updatedAlertDialog.dismiss();
						AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_help_contactus));
					}
				});



		AppMetrics.getInstance(m_context).logSimpleEvent(m_context.getString(R.string.popup_help_event));

		updatedAlertDialog.show();
		SettingPreference.getInstance().saveLastTimeRating(m_context);
	}

	/**
	 * Does nothing without a network. For example, stars of -1 open firstRate; stars of 2 with
	 * rateSendVersion -1 save the send version and open firstRate, while stars of 2 with any other
	 * version show nothing. Stars of 5 open dialogGoToRate only if there is no rateFiloDec
	 * decision and the rateNotNowDec attempts are below the maximum: 2 of 3 shows the dialog, 3 of
	 * 3 does not.
	 */
	public void showRate(boolean isNetworkActive) {
		if (isNetworkActive) {
			int stars, rateSendVersion;
			stars = SettingPreference.getInstance()
					.getRatingStars(m_context);
			rateSendVersion = SettingPreference.getInstance()
					.getRateSendVersion(m_context);
			if (stars == -1 || (stars < 4 && rateSendVersion == -1)) {
				SettingPreference.getInstance().saveRateSendVersion(
						m_context);
				firstRate();
			} else if (stars > 3) {
				int maxAttamps = SettingPreference.getInstance().getMaxAttempsNumberFirebaseParams(m_context);
				Log.i("GOTORATE", ""+SettingPreference.getInstance()
						.getRatingDecisionAttemps(m_context, m_context.getString(R.string.rateNotNowDec)));
				if (SettingPreference
						.getInstance()
						.getRatingDecisionAttemps(m_context,
								m_context.getString(R.string.rateFiloDec)) < 1
						&& SettingPreference
								.getInstance()
								.getRatingDecisionAttemps(
										m_context,
										m_context.getString(R.string.rateNotNowDec)) < maxAttamps) {
					Log.i("GOTORATE", "dialog");
					dialogGoToRate();

				}
			}
		}
	}

	/**
	 * Shows a star-rating dialog; the first rating change dismisses it, saves the rounded stars
	 * and opens the follow-up dialog.
	 */
	public void firstRate() {
		final View viewDialog = m_context.getLayoutInflater().inflate(
				R.layout.prova1, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

		builder.setView(viewDialog);

		final AlertDialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		RatingBar rt = (RatingBar) viewDialog.findViewById(R.id.starBarRating);

		TextView rateTile = (TextView) viewDialog
				.findViewById(R.id.rate_title_star);
		rateTile.setText(m_context.getString(R.string.rate_title_star,
				m_context.getString(R.string.app_name)));

		TextView rateTip = (TextView) viewDialog.findViewById(R.id.rate_star_tip);
		rateTip.setText(m_context.getString(R.string.rate_star_tip,
				m_context.getString(R.string.app_name)));

		rt.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				Log.i("RATING", String.valueOf(rating));
				// Rounds half up: 3.5 becomes 4 and opens dialogGoToRate, while 3.4 becomes 3 and
				// opens dialogGoToSupport.
				int stars = (int) (rating + 0.5);
				Log.i("RATING", String.valueOf(rating) + " " + stars);

				HashMap<String, String> parametres = new HashMap<>();
				// The metric receives the raw float rating, while the rounded value is the one
				// saved and used to choose the branch.
				parametres.put(
						m_context.getString(R.string.starsNumberParam),
						String.valueOf(rating));
				AppMetrics.getInstance(m_context).logComplexEvent(m_context.getString(R.string.popup_stars_event), parametres);

				dialog.dismiss();
				SettingPreference.getInstance().saveRatingStars(m_context,
						stars);
				if (stars > 3)
					dialogGoToRate();
				else
					dialogGoToSupport();
			}
		});
		dialog.show();
	}

	/**
	 * Opens the support form with the host treated as a DetailActivity. If that cast or the call
	 * throws, it retries with the host treated as a SplashScreenActivity; a host of neither type
	 * makes the fallback cast throw out of this method.
	 */
	private void gotoSupport() {

		ManageUserContact muc = new ManageUserContact();

		try {
			DetailActivity dt = (DetailActivity) m_context;
			muc.callSupportForm(dt, "rateApp");
		} catch (Exception e) {
			SplashScreenActivity dt = (SplashScreenActivity) m_context;
			muc.callSupportForm(dt, "rateApp");
		}

	}

	/**
	 * Opens this app's store page through a market: URI; if no app can handle it, the
	 * ActivityNotFoundException is ignored and nothing opens.
	 */
	private void gotoPlayStore() {
		Uri uri = Uri.parse("market://details?id=" + m_context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		try {
			m_context.startActivity(goToMarket);

		} catch (ActivityNotFoundException e) {

		}
	}

	/**
	 * Opens the upsell dialog only when show is true and getFirstMessage is still false;
	 * dialogGoToSite then saves the first-message flag.
	 */
	public void showSite(boolean show, boolean remote) {
		if (show) {

			Log.i("ALLOK", "showSite");

			if (!SettingPreference.getInstance().getFirstMessage(
					m_context)) {

				dialogGoToSite(remote);
				Log.i("ALLOK", "non ho avuto il primo messaggio");
			}
		}
	}
}
