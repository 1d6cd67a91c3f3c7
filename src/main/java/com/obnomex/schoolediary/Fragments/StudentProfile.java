/*
 * Shows one student's profile in read-only views, loading it from the backend in one of two ways
 * chosen by the logged-in role stored in Constants.appData. A student or parent fetches its own
 * profile with a POST that has an empty body, while any other role fetches the student whose id
 * arrives in the "stdId" argument. Both response handlers fill the same views, copy class, section
 * and roll into the shared appData, and then notify the host through Communicator. The host
 * activity must implement Communicator, and the inflated view is kept in a field, so the layout is
 * built and the request sent only on the first onCreateView.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentProfile extends Fragment implements View.OnClickListener
{
	/**
	 * Set in onAttach; the same object is the Context for dialogs, toasts and strings and, once
	 * cast, the communicator.
	 */
	private Context ctx;
	private View view;
	private Communicator communicator;
	/**
	 * Kept so a new request of the same kind can cancel one still running; profileCall serves the
	 * student or parent fetch, profileCallForCT the fetch by student id.
	 */
	private AsyncCall profileCall;
	private AsyncCall profileCallForCT;

	private TextView tvSession,tvClass,tvSection,tvRoll,tvId,tvDob,tvGender,tvBloodGroup,
			tvCaste,tvReligion,tvFatherOccu, tvFatherPhone,tvMotherOccu,tvMotherPhone,
			tvGuardian,tvRelation,tvHouseNo,tvBlock,tvPO,tvPS,tvDistrict,tvPin;
	private EditText etName,etAadhar,etFatherName,etMotherName,etIncome,etMobile,etEmail;
	private ImageView ivProfile,ivCallFather,ivCallMother,ivCallContact;
	private final String bloodGrpId="";
	/**
	 * Codes behind the display texts of the response; only getProfile fills them, and the fetch by
	 * id leaves them empty.
	 */
	private String casteId="",religionId="",genderId="",districtCode="";
	
	/**
	 * Read from the arguments "stdId" and "PAGE_FROM", and stay empty when there is no arguments
	 * bundle. A pageFrom of "studentProfileList" stops a response from overwriting the logged-in
	 * user's stored image and name.
	 */
	private String stdId="", pageFrom = "";
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		ctx=context;
		// The cast throws ClassCastException when the host does not implement Communicator, so
		// every hosting activity must.
		communicator=(Communicator) ctx;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// The view lives as long as this fragment instance, so coming back to it reuses the filled
		// layout instead of inflating again and repeating the request.
		if(view==null)
		{
			view= inflater.inflate(R.layout.fragment_student_profile,container,false);
			if(getArguments()!=null)
			{
				stdId=getArguments().getString("stdId");
				pageFrom=getArguments().getString("PAGE_FROM");
			}
			initViews(view);
			initClick();
			// The role string picks the request: a student or parent loads its own profile, and
			// every other role loads by stdId. Offline, nothing is fetched and no message is
			// shown, so the layout keeps its default texts.
			if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
			{
				if (Constants.isOnline(ctx)) getProfile();
			}else
			{
				if (Constants.isOnline(ctx)) getStudentProfileForTeacher(stdId);
			}

			// Called right after the request is started; the fetch-by-id handler may later hide
			// single call icons whose number is empty.
			updateUi();
		}
		return view;
	}

	/**
	 * A student or parent gets no call icons and cannot click them; INVISIBLE rather than GONE
	 * keeps their space in the layout. Any other role gets all three shown and clickable.
	 */
	private void updateUi()
	{
		if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
		{
			ivCallFather.setVisibility(View.INVISIBLE);
			ivCallMother.setVisibility(View.INVISIBLE);
			ivCallContact.setVisibility(View.INVISIBLE);

			ivCallFather.setClickable(false);
			ivCallMother.setClickable(false);
			ivCallContact.setClickable(false);
		}else
		{
			ivCallFather.setVisibility(View.VISIBLE);
			ivCallMother.setVisibility(View.VISIBLE);
			ivCallContact.setVisibility(View.VISIBLE);

			ivCallFather.setClickable(true);
			ivCallMother.setClickable(true);
			ivCallContact.setClickable(true);
		}
	}

	private void initClick()
	{
		ivCallFather.setOnClickListener(this);
		ivCallMother.setOnClickListener(this);
		ivCallContact.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);
		// Only the two teacher roles change drawer and action bar; any other role, such as a
		// student or parent, keeps what the host already set. Unlike onCreateView, these role
		// checks are case-sensitive.
		if(Constants.appData.getLoggedInAs().equals("CLASS_TEACHER"))
		{
			communicator.setDrawerEnabled(false);
			communicator.setActionBarType(1);
		}
		else if(Constants.appData.getLoggedInAs().equals("SUBJECT_TEACHER"))
		{
			communicator.setDrawerEnabled(true);
			communicator.setActionBarType(0);
		}
		communicator.setActionBarText(getString(R.string.student_profile));
	}
	
	/**
	 * Binds every view field; it must run before initClick, updateUi or any response handler,
	 * since all of them use these fields.
	 */
	private void initViews(View myView)
	{
		tvSession= myView.findViewById(R.id.tvSession);
		tvClass= myView.findViewById(R.id.tvClass);
		tvSection= myView.findViewById(R.id.tvSection);
		tvRoll= myView.findViewById(R.id.tvRoll);
		tvId= myView.findViewById(R.id.tvId);
		etName= myView.findViewById(R.id.etName);
		tvDob= myView.findViewById(R.id.tvDob);
		tvGender= myView.findViewById(R.id.tvGender);
		tvBloodGroup= myView.findViewById(R.id.tvBloodGroup);
		tvCaste= myView.findViewById(R.id.tvCaste);
		tvReligion= myView.findViewById(R.id.tvReligion);
		etAadhar= myView.findViewById(R.id.etAadhar);
		etFatherName= myView.findViewById(R.id.etFatherName);
		tvFatherOccu= myView.findViewById(R.id.tvFatherOccu);
		tvFatherPhone= myView.findViewById(R.id.tvFatherPhone);
		etMotherName= myView.findViewById(R.id.etMotherName);
		tvMotherOccu= myView.findViewById(R.id.tvMotherOccu);
		tvMotherPhone= myView.findViewById(R.id.tvMotherPhone);
		tvGuardian= myView.findViewById(R.id.tvGuardian);
		tvRelation= myView.findViewById(R.id.tvRelation);
		etIncome= myView.findViewById(R.id.etIncome);
		tvHouseNo= myView.findViewById(R.id.tvHouseNo);
		tvBlock= myView.findViewById(R.id.tvBlock);
		tvPO= myView.findViewById(R.id.tvPO);
		tvPS= myView.findViewById(R.id.tvPS);
		tvDistrict= myView.findViewById(R.id.tvDistrict);
		tvPin= myView.findViewById(R.id.tvPin);
		etMobile= myView.findViewById(R.id.etMobile);
		etEmail= myView.findViewById(R.id.etEmail);
		ivProfile= myView.findViewById(R.id.ivProfile);
		ivCallFather = myView.findViewById(R.id.ivCallFather);
		ivCallMother = myView.findViewById(R.id.ivCallMother);
		ivCallContact = myView.findViewById(R.id.ivCallContact);
	}
	
	private void getProfile()
	{
		Log.e("School eDiary", "profile: "+"\n"+" Url: "+BackEnd.PROFILE_URL());
		// Drops a still-running earlier profile request before a new one is started.
		if(profileCall!=null&& !profileCall.isCancelled())
			profileCall.cancel(true);
		final Dialog dialog=Constants.getProgressDialog(ctx,"");
		if(dialog!=null) dialog.show();
		// The body is empty, so the request carries only the auth and db tokens, unlike the fetch
		// by id.
		profileCall=new AsyncCall(true,
				Constants.appData.getAuthToken(),
				true,
				Constants.appData.getDbToken(),
				"POST",
				"",
				new AsyncCallListener()
		{
			@Override
			public void onSuccess(Response response)
			{
				// The progress dialog is closed first on every outcome, including a null response.
				if(dialog.isShowing()) dialog.dismiss();
				if(response!=null)
				{
					Log.e("School eDiary", "onSuccess: "+response.toString());
					String json=response.getResponseBody();
					try
					{
						JSONObject parent=new JSONObject(json);
						// An "error" of 0 means success; any other value shows the server's
						// "errmsg" or a generic message. A missing key below throws JSONException,
						// which is only logged, so views filled before that key keep their new
						// text and the rest keep their old text.
						if(parent.getInt("error")==0)
						{
							JSONObject parentResponse=parent.getJSONObject("response");
							JSONObject objStudentClass=parentResponse.getJSONObject("student_class");

							String profileImageUrl = parentResponse.getString("image_url");
							// An empty or "NA" image_url shows the default user icon; otherwise
							// Picasso loads the URL and falls back to the same icon on error.
							if (profileImageUrl.equalsIgnoreCase("") | profileImageUrl.equalsIgnoreCase("NA"))
							{
								ivProfile.setImageResource(R.drawable.ic_user);
							}else
							{
								Picasso.get()
										.load(profileImageUrl)
										.error(R.drawable.ic_user)
										.into(ivProfile);
							}
							// The session name comes from appData, not from the response.
							tvSession.setText(Constants.appData.getActiveSessionName());

							String stdClass = objStudentClass.getString("std_class");
							String stdSection = objStudentClass.getString("std_section");
							String stdRoll = objStudentClass.getString("std_roll");

							// Copies the student's class id, class, section and roll into the
							// shared appData.
							Constants.appData.setClassId(objStudentClass.getString("id"));
							Constants.appData.setSpClass(stdClass);
							Constants.appData.setSpSection(stdSection);
							Constants.appData.setSpRoll(stdRoll);

							// Only when not opened from the student profile list does the response
							// replace the logged-in user's stored image and name.
							if (!pageFrom.equalsIgnoreCase("studentProfileList"))
							{
								Constants.appData.setUserImage(profileImageUrl);
								Constants.appData.setName(parentResponse.getString("std_name"));
							}

							tvClass.setText(stdClass);
							tvSection.setText(stdSection);
							tvRoll.setText(stdRoll);
							tvId.setText(parentResponse.getString("std_id"));
							etName.setText(parentResponse.getString("std_name"));
							tvDob.setText(parentResponse.getString("std_birth_date"));
							tvGender.setText(parentResponse.getString("std_gender_text"));
							tvBloodGroup.setText(parentResponse.getString("std_blood_group_text"));
							tvCaste.setText(parentResponse.getString("std_caste_text"));
							tvReligion.setText(parentResponse.getString("std_religion_text"));

							// Codes behind the texts shown above, kept in the fields rather than
							// displayed.
							casteId = parentResponse.getString("std_caste");
							religionId = parentResponse.getString("std_religion");
							genderId = parentResponse.getString("std_gender");
							districtCode = parentResponse.getString("std_district");

							// Aadhaar number is shown in three groups of four digits
							String aadhar=parentResponse.getString("std_aadhaar");
							// The bitwise | evaluates every comparison. A JSON null arrives from
							// getString as the text "null", so it is caught here together with
							// empty and "NA", and all three become a single dash.
							if (aadhar.length()<1 | aadhar.equalsIgnoreCase("NA")|aadhar.equalsIgnoreCase("null"))
							{
								aadhar="-";
								etAadhar.setText(aadhar);
							}else if (aadhar.length()<12)
							{
								// A shorter value, such as a masked number, is shown as it is.
								etAadhar.setText(aadhar);
							}else
							{
								// With twelve or more characters only the first twelve are shown,
								// e.g. "123456789012" becomes "1234 5678 9012"; anything past the
								// twelfth is dropped.
								String aadharSub1=aadhar.substring(0,4);
								String aadharSub2=aadhar.substring(4,8);
								String aadharSub3=aadhar.substring(8,12);

								etAadhar.setText(aadharSub1+" "+aadharSub2+" "+aadharSub3);
							}

							etFatherName.setText(parentResponse.getString("std_father_name"));
							// Occupation, guardian, relation, income and block are not read from
							// the response and are always set to "NA".
							tvFatherOccu.setText("NA");
							tvFatherPhone.setText(parentResponse.getString("std_father_contact"));
							etMotherName.setText(parentResponse.getString("std_mother_name"));
							tvMotherOccu.setText("NA");
							tvMotherPhone.setText(parentResponse.getString("std_mother_contact"));
							tvGuardian.setText("NA");
							tvRelation.setText("NA");
							etIncome.setText("NA");
							tvHouseNo.setText(parentResponse.getString("std_village"));
							tvBlock.setText("NA");
							tvPO.setText(parentResponse.getString("std_po"));
							tvPS.setText(parentResponse.getString("std_ps"));
							tvDistrict.setText(parentResponse.getString("std_district_text"));
							tvPin.setText(parentResponse.getString("std_pin"));
							etMobile.setText(parentResponse.getString("std_contact"));
							etEmail.setText(parentResponse.getString("std_email"));

							// Called only once every view has been filled and appData updated.
							communicator.updateProfile();
						}
						else
						{
							String msg;
							if(parent.has("errmsg"))
								msg=parent.getString("errmsg");
							else
								msg=ctx.getString(R.string.something_went_wrong);
							Toast.makeText(ctx,
									msg,
									Toast.LENGTH_SHORT).show();
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void onFailure(Response response)
			{
				if(dialog.isShowing()) dialog.dismiss();
				// A null failure response closes the dialog without any message.
				if(response!=null)
				{
					Log.e("School eDiary", "onFailure: "+response.toString());
					Toast.makeText(ctx,
							ctx.getString(R.string.something_went_wrong),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Results arrive in the listener above, not as a return value.
		profileCall.execute(BackEnd.PROFILE_URL());
	}

	/**
	 * Fetches the student with the given id for a non-student role, sending {"student_id": id} as
	 * the POST body. The handler fills the views like getProfile but stores neither the class id
	 * nor the user's name, and leaves casteId, religionId, genderId and districtCode untouched.
	 */
	private void getStudentProfileForTeacher(String studentId)
	{
		Log.e("School eDiary", "profile: "+"\n"+" Url: "+BackEnd.GET_STUDENT_PROFILE_BY_ID_URL());
		try
		{
			JSONObject request=new JSONObject();
			request.put("student_id", studentId);
			if(profileCallForCT!=null&& !profileCallForCT.isCancelled())
				profileCallForCT.cancel(true);
			final Dialog dialog=Constants.getProgressDialog(ctx,"");
			if(dialog!=null) dialog.show();
			profileCallForCT=new AsyncCall(true,
					Constants.appData.getAuthToken(),
					true,
					Constants.appData.getDbToken(),
					"POST",
					request.toString(),
					new AsyncCallListener()
			{
				@Override
				public void onSuccess(Response response)
				{
					if(dialog.isShowing()) dialog.dismiss();
					if(response!=null)
					{
						Log.e("School eDiary", "onSuccess: "+response.toString());
						String json=response.getResponseBody();
						try
						{
							JSONObject parent=new JSONObject(json);
							if(parent.getInt("error")==0)
							{
								JSONObject parentResponse=parent.getJSONObject("response");
								JSONObject objStudentClass=parentResponse.getJSONObject("student_class");

								String profileImageUrl = parentResponse.getString("image_url");
								if (profileImageUrl.equalsIgnoreCase("") | profileImageUrl.equalsIgnoreCase("NA"))
								{
									ivProfile.setImageResource(R.drawable.ic_user);
								}else
								{
									Picasso.get()
											.load(profileImageUrl)
											.error(R.drawable.ic_user)
											.into(ivProfile);
								}
								tvSession.setText(Constants.appData.getActiveSessionName());

								String stdClass = objStudentClass.getString("std_class");
								String stdSection = objStudentClass.getString("std_section");
								String stdRoll = objStudentClass.getString("std_roll");

								// Class, section and roll of the viewed student are still copied
								// into appData, though the class id is not.
								Constants.appData.setSpClass(stdClass);
								Constants.appData.setSpSection(stdSection);
								Constants.appData.setSpRoll(stdRoll);

								// Outside the student profile list, the viewed student's image
								// replaces the stored user image; the stored name is left alone.
								if (!pageFrom.equalsIgnoreCase("studentProfileList"))
								{
									Constants.appData.setUserImage(profileImageUrl);
								}

								tvClass.setText(stdClass);
								tvSection.setText(stdSection);
								tvRoll.setText(stdRoll);
								tvId.setText(parentResponse.getString("std_id"));
								etName.setText(parentResponse.getString("std_name"));
								tvDob.setText(parentResponse.getString("std_birth_date"));
								tvGender.setText(parentResponse.getString("std_gender_text"));
								tvBloodGroup.setText(parentResponse.getString("std_blood_group_text"));
								// The value is discarded, but the call still throws JSONException
								// when the key is absent, which ends the filling at this point.
								parentResponse.getString("std_caste");
								tvCaste.setText(parentResponse.getString("std_caste_text"));
								parentResponse.getString("std_religion");
								tvReligion.setText(parentResponse.getString("std_religion_text"));

								// Aadhaar number is shown in three groups of four digits
								String aadhar=parentResponse.getString("std_aadhaar");
								// Same dash rule as getProfile: empty, "NA" or the text of a JSON
								// null becomes "-".
								if (aadhar.length()<1 | aadhar.equalsIgnoreCase("NA")|
										aadhar.equalsIgnoreCase("")|aadhar.equalsIgnoreCase("null"))
								{
									aadhar="-";
									etAadhar.setText(aadhar);
								}else if (aadhar.length()<12)
								{
									etAadhar.setText(aadhar);
								}else
								{
									String aadharSub1=aadhar.substring(0,4);
									String aadharSub2=aadhar.substring(4,8);
									String aadharSub3=aadhar.substring(8,12);

									etAadhar.setText(aadharSub1+" "+aadharSub2+" "+aadharSub3);
								}

								etFatherName.setText(parentResponse.getString("std_father_name"));
								tvFatherOccu.setText("NA");
								tvFatherPhone.setText(parentResponse.getString("std_father_contact"));
								etMotherName.setText(parentResponse.getString("std_mother_name"));
								tvMotherOccu.setText("NA");
								tvMotherPhone.setText(parentResponse.getString("std_mother_contact"));
								tvGuardian.setText("NA");
								tvRelation.setText("NA");
								etIncome.setText("NA");
								tvHouseNo.setText(parentResponse.getString("std_village"));
								tvBlock.setText("NA");
								tvPO.setText(parentResponse.getString("std_po"));
								tvPS.setText(parentResponse.getString("std_ps"));
								parentResponse.getString("std_district");
								tvDistrict.setText(parentResponse.getString("std_district_text"));
								tvPin.setText(parentResponse.getString("std_pin"));
								etMobile.setText(parentResponse.getString("std_contact"));
								etEmail.setText(parentResponse.getString("std_email"));

								communicator.updateProfile();

								// Each call icon is hidden with GONE, freeing its space, when its
								// number is blank after trimming and shown otherwise, overriding
								// the visibility updateUi set earlier.
								if (etMobile.getText().toString().trim().equalsIgnoreCase(""))
								{
									ivCallContact.setVisibility(View.GONE);
								}else
								{
									ivCallContact.setVisibility(View.VISIBLE);
								}

								if (tvFatherPhone.getText().toString().trim().equalsIgnoreCase(""))
								{
									ivCallFather.setVisibility(View.GONE);
								}else
								{
									ivCallFather.setVisibility(View.VISIBLE);
								}

								if (tvMotherPhone.getText().toString().trim().equalsIgnoreCase(""))
								{
									ivCallMother.setVisibility(View.GONE);
								}else
								{
									ivCallMother.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								String msg;
								if(parent.has("errmsg"))
									msg=parent.getString("errmsg");
								else
									msg=ctx.getString(R.string.something_went_wrong);
								Toast.makeText(ctx,
										msg,
										Toast.LENGTH_SHORT).show();
							}
						}
						catch(JSONException e)
						{
							e.printStackTrace();
							Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
						}
					}
				}

				@Override
				public void onFailure(Response response)
				{
					if(dialog.isShowing()) dialog.dismiss();
					if(response!=null)
					{
						Log.e("School eDiary", "onFailure: "+response.toString());
						Toast.makeText(ctx,
								ctx.getString(R.string.something_went_wrong),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			profileCallForCT.execute(BackEnd.GET_STUDENT_PROFILE_BY_ID_URL());
		} catch (Exception e)
		{
			Log.e("School eDiary", "getStudentProfileForTeacherJSonEx: "+e.getLocalizedMessage());
			Toast.makeText(ctx, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each call icon dials the number currently shown next to it, trimmed of surrounding
		// spaces.
		switch (v.getId())
		{
			case R.id.ivCallContact : callByNumber(etMobile.getText().toString().trim());
				break;
			case R.id.ivCallFather : callByNumber(tvFatherPhone.getText().toString().trim());
				break;
			case R.id.ivCallMother : callByNumber(tvMotherPhone.getText().toString().trim());
				break;
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
	 * user, so no call permission is needed. An empty number shows a toast instead.
	 */
	public void callByNumber(String number)
	{
		if (!number.equalsIgnoreCase(""))
		{
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));

			startActivity(phoneIntent);
		}else
		{
			Toast.makeText(ctx, "Sorry! No mobile number found!",Toast.LENGTH_SHORT).show();
		}
	}
}
