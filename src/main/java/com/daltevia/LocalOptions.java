/*
 * Lets the user pick one of four local-search modes and its value, all held in SharedData statics.
 * Tapping a row either sets the mode directly or opens a dialog whose OK stores the value and the
 * mode together. Each change ends in Refresh, which redraws the checkmarks and the values row from
 * SharedData. The school dialog is built through onCreateDialog and reports back through
 * onItemReturn. Done calls UpdateConfigData on the database and returns RESULT_OK to the caller.
 */
package com.daltevia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltevia.data.SchoolData;
import com.daltevia.data.SharedData;
import com.eltavo.SchoolSelectDlg;

/**
 * Lets the user choose where price comparisons look for local copies: nowhere, around the current
 * location, around a zip code or around the user's school. Done stores the choice.
 */
public class LocalOptions extends BaseActivity implements SchoolSelectDlg.SchoolSelectDlgInterface {
	/**
	 * Id of the managed school dialog, used by both showDialog and onCreateDialog.
	 */
	private final int DIALOG_SCHOOL = 1;

	private ImageView mIvNotInclude;
	private ImageView mIvLocation;
	private ImageView mIvZip;
	private ImageView mIvSchool;
	private ImageView mIvNoAskingAgain;
	private View mLlValues;
	private TextView mTxtValuesTitle;
	private TextView mTxtValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIvNotInclude = (ImageView) findViewById(R.id.ivNotInclude);
		mIvLocation = (ImageView) findViewById(R.id.ivLocation);
		mIvZip = (ImageView) findViewById(R.id.ivZip);
		mIvSchool = (ImageView) findViewById(R.id.ivSchool);
		mIvNoAskingAgain = (ImageView) findViewById(R.id.ivNoAskingAgain);
		mLlValues = findViewById(R.id.llValues);
		mTxtValuesTitle = (TextView) findViewById(R.id.txtValuesTitle);
		mTxtValues = (TextView) findViewById(R.id.txtValues);

		findViewById(R.id.llNotInclude).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving local copies out needs no value, so the mode is set at once.
				SharedData.msLocalOption = SharedData.LOCAL_OPTION_NOT_INCLUDED;
				Refresh();
			}
		});
		findViewById(R.id.llLocation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AskRadius();
			}
		});
		findViewById(R.id.llZip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AskZip();
			}
		});
		findViewById(R.id.llSchool).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showDialog builds the dialog through onCreateDialog on first use and reuses it
				// afterward.
				showDialog(DIALOG_SCHOOL);
			}
		});
		// Asks again for the value of the chosen option.
		mLlValues.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_CURRENT_LOCATION) {
					AskRadius();
				} else if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_ZIP_CODE) {
					AskZip();
				} else if (SharedData.msLocalOption == SharedData.LOCAL_OPTION_MY_SCHOOL) {
					showDialog(DIALOG_SCHOOL);
				}
			}
		});
		findViewById(R.id.llNoAskingAgain).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap flips the flag; Refresh shows the checkmark while it is false.
				SharedData.msAskingAgain = !SharedData.msAskingAgain;
				Refresh();
			}
		});

		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this path calls UpdateConfigData and sets RESULT_OK; leaving by Back keeps
				// the changes in SharedData alone.
				Database.GetDatabase(mContext).UpdateConfigData();
				setResult(RESULT_OK);
				finish();
			}
		});

		// Draws the starting state from SharedData before any tap.
		Refresh();
	}

	@Override
	public int getLayoutXML() {
		return R.layout.local_options;
	}

	/**
	 * Each mode checkmark shows only when msLocalOption equals its constant. The no-asking-again
	 * mark is inverted and shows while msAskingAgain is false.
	 */
	private void Refresh() {
		int option = SharedData.msLocalOption;
		mIvNotInclude.setVisibility(option == SharedData.LOCAL_OPTION_NOT_INCLUDED ? View.VISIBLE : View.INVISIBLE);
		mIvLocation.setVisibility(option == SharedData.LOCAL_OPTION_CURRENT_LOCATION ? View.VISIBLE : View.INVISIBLE);
		mIvZip.setVisibility(option == SharedData.LOCAL_OPTION_ZIP_CODE ? View.VISIBLE : View.INVISIBLE);
		mIvSchool.setVisibility(option == SharedData.LOCAL_OPTION_MY_SCHOOL ? View.VISIBLE : View.INVISIBLE);
		mIvNoAskingAgain.setVisibility(SharedData.msAskingAgain ? View.INVISIBLE : View.VISIBLE);

		// The values row is GONE in the not-included mode, so its click handler never runs there;
		// in the other three modes it shows the stored value.
		mLlValues.setVisibility(option == SharedData.LOCAL_OPTION_NOT_INCLUDED ? View.GONE : View.VISIBLE);
		if (option == SharedData.LOCAL_OPTION_CURRENT_LOCATION) {
			mTxtValuesTitle.setText("Search radius");
			mTxtValues.setText(SharedData.msLastMiles);
		} else if (option == SharedData.LOCAL_OPTION_ZIP_CODE) {
			mTxtValuesTitle.setText("Zip code");
			mTxtValues.setText(SharedData.msLastZipCode);
		} else if (option == SharedData.LOCAL_OPTION_MY_SCHOOL) {
			mTxtValuesTitle.setText("School");
			// msLastSchool is read without a null check, so it must always hold an object.
			mTxtValues.setText(SharedData.msLastSchool.mSchoolName);
		}
	}

	/**
	 * Opens a dialog prefilled with the stored number; with "10 miles" stored, the field starts at
	 * "10". OK with a nonblank entry stores the radius and switches the mode; OK with a blank
	 * entry, or Cancel, changes nothing.
	 */
	private void AskRadius() {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_local_current_location, null);
		final EditText etRadius = (EditText) layout.findViewById(R.id.etRadius);
		// The radius is kept as "N miles"; the dialog edits the number.
		etRadius.setText(SharedData.msLastMiles.split(" ")[0]);
		((TextView) layout.findViewById(R.id.txtInfo)).setText("Search radius around your current location, in miles");

		new AlertDialog.Builder(this)
			.setTitle("Current location")
			.setView(layout)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The text is only trimmed, so any nonblank entry is kept with the suffix;
					// entering 25 stores "25 miles".
					String miles = etRadius.getText().toString().trim();
					if (miles.length() > 0) {
						SharedData.msLastMiles = miles + " miles";
						SharedData.msLocalOption = SharedData.LOCAL_OPTION_CURRENT_LOCATION;
						Refresh();
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/**
	 * Works like AskRadius, but for the zip code: the field starts at the last zip, and the value
	 * is stored as typed after trimming.
	 */
	private void AskZip() {
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_zip, null);
		final EditText etZip = (EditText) layout.findViewById(R.id.etZip);
		etZip.setText(SharedData.msLastZipCode);

		new AlertDialog.Builder(this)
			.setTitle("Zip code")
			.setView(layout)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String zip = etZip.getText().toString().trim();
					if (zip.length() > 0) {
						SharedData.msLastZipCode = zip;
						SharedData.msLocalOption = SharedData.LOCAL_OPTION_ZIP_CODE;
						Refresh();
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/**
	 * Builds the school dialog for DIALOG_SCHOOL with this activity as its listener; other ids go
	 * to the default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_SCHOOL) {
			return new SchoolSelectDlg(this, this, DIALOG_SCHOOL, this).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Called by the school dialog with the chosen school; storing it also switches the mode to my
	 * school.
	 */
	public void onItemReturn(SchoolData obj) {
		SharedData.msLastSchool = obj;
		SharedData.msLocalOption = SharedData.LOCAL_OPTION_MY_SCHOOL;
		Refresh();
	}
}
