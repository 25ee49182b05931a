package app.achievement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.Property;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.MultiValueCustomField;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.user.GenericUser;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.model.user.UserInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.FormUserResponse;
import com.telraren.eitvplay.EitvApplication;
import app.upload.FileReader;
import app.upload.UploadWidgetFragment;
import app.webview.CertificateCallback;
import app.webview.WebViewFragment;
import base.BaseFragment2;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogHelper;
import inputs.CpfValidator;
import inputs.MaskWatcher;
import inputs.ThemedSpinnerAdapter;
import ui.DatePickerClickListener;
import utils.CurrencyFormatter;
import utils.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class EditUserFragment extends BaseFragment2 implements Callback, CertificateCallback {

	private static final String MASK_CPF = "###.###.###-##";

	private Instance instance;
	// to store user info if calles for existing user update
	private User user;
	// to store user info if it is a social media login, using google or facebook
	private SocialUserData socialUserData;
	private SocialLoginListener callback;
	// flag to inform if form edits an existing user
	private boolean editingExisting;

	private LinearLayout formLayout;
	private NestedScrollView scrollView;
	private ProgressBar progressBar;
	private AppCompatButton sendButton;

	private CustomInputField nameField;
	private CustomInputField emailField;
	private CustomInputField emailConfirmField;
	private CustomInputField passwordField;
	private CustomInputField passwordConfirmField;
	private CustomInputField cpfField;
	private CustomInputField internationalIdField;

	private AppCompatTextView languageLabel;

	private RadioGroup languageRadioGroup;
	private AppCompatRadioButton englishRadio;
	private AppCompatRadioButton portugueseRadio;
	private AppCompatRadioButton spanishRadio;
	private AppCompatRadioButton germanRadio;

	private RadioGroup nationalityRadioGroup;
	private AppCompatRadioButton brazilianRadio;
	private AppCompatRadioButton othersRadio;
	private LinearLayout nationalityLayout;

	private LinearLayout customFieldsLayout;

	// picture upload widget
	private UploadWidgetFragment uploadFragment;
	// store all user info from the server that can populate the form
	private GenericUser genericUser;
	// maps each custom field to the view (or check box group) holding its input
	private Map<CustomField, Object> customFieldViews;

	private LinearLayout termsLayout;
	private AppCompatCheckBox termsCheckBox;

	private LinearLayout htmlWebviewLayout;
	private WebViewFragment htmlFragment;

	private CertificateCallback listener;
	boolean loadingCustomFields;

	private Call pendingRequest;

	// holds the check boxes created for one check_box custom field
	private class CheckBoxGroup {

		private List<CheckBox> boxes;

		CheckBoxGroup() {
			boxes = new LinkedList<>();
		}

		void add(CheckBox checkBox) {
			boxes.add(checkBox);
		}

		List<CheckBox> getBoxes() {
			return boxes;
		}

		// use to select at edit_user init
		void checkAt(int position) {
			// Out-of-range positions from stored values are logged and ignored.
			try {
				boxes.get(position).setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// builds a label and an input for each custom field and tracks the inputs in customFieldViews
	@SuppressLint("InflateParams")
	private void buildCustomFields(GenericUser user) {
		// The flag is raised for the whole build and lowered on every exit path, including the
		// early return when the context is gone.
		loadingCustomFields = true;

		if (user.custom_fields != null && user.custom_fields.size() > 0) {
			customFieldsLayout.removeAllViews();

			Context context = getContext();
			if (context == null) {
				loadingCustomFields = false;
				return;
			}

			String fieldLanguage = EitvApplication.currentInstanceInfo.language;

			// defaults to the application language
			if (user.userInfo.email != null && !user.userInfo.email.isEmpty()) {
				// user email is filled, means user.userInfo was populated, so
				// for multi-value field language is the one assigned by the user
				fieldLanguage = user.userInfo.language;
			}

			View userInput;

			for (CustomField customField : user.custom_fields) {
				// add field label (all fields)
				AppCompatTextView label = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(R.layout.model_textview, null);
				label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				label.setPadding(20, 20, 20, 20);

				String fieldName = CustomField.getFieldNameByLanguage(customField, fieldLanguage);
				label.setText((customField.required ? "* " : "") + fieldName);

				if(instance != null && ThemeUtils.hasCustomColors()) {
					ThemeUtils.styleText(label, instance);
				} else {
					label.setTextColor(context.getResources().getColor(R.color.default_input_label));
				}

				customFieldsLayout.addView(label);

				switch (customField.field_type) {
					case "text_box":
						userInput = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.model_edittext, null);
						CustomInputField textField = userInput.findViewById(R.id.edit_text);
						// Text custom fields accept at most 100 characters.
						int messageSizeLimit = 100;
						textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(messageSizeLimit)});

						if(instance != null && ThemeUtils.hasCustomColors()) {
							ThemeUtils.styleText(textField, instance);
						} else {
							textField.setTextColor(context.getResources().getColor(R.color.default_input_text_color));
							textField.setHint(CustomField.getFieldNameByLanguage(customField, fieldLanguage));
						}

						// set init value
						Property property = findProperty(user.userInfo.properties, customField.id);
						if (property != null) {
							textField.setText(property.value);
							// keep the property id so the submitted attribute refers to it
							customField.property_id = property.id;
						}

						// track user input
						customFieldViews.put(customField, textField);

						// add element on the view
						customFieldsLayout.addView(userInput);

						break;
					case "date_picker":
						AppCompatTextView pickerField = (AppCompatTextView) LayoutInflater.from(context).inflate(R.layout.model_textview, null);
						pickerField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						pickerField.setPadding(20, 20, 20, 20);

						if(instance != null && ThemeUtils.hasCustomColors()) {
							ThemeUtils.styleText(pickerField, instance);
						} else {
							pickerField.setTextColor(context.getResources().getColor(R.color.default_input_text_color));
							pickerField.setBackground(context.getResources().getDrawable(R.drawable.default_radio_background));
							pickerField.setHintTextColor(context.getResources().getColor(R.color.default_input_hint_color));
						}

						pickerField.setOnClickListener(new DatePickerClickListener(context, pickerField));

						// stored value is in yyyy-MM-dd format, shown in the locale's date pattern
						try {
							property = findProperty(user.userInfo.properties, customField.id);
							if (property != null && property.value != null && !property.value.isEmpty()) {
								// keep the property id so the submitted attribute refers to it
								customField.property_id = property.id;

								// Stored dates are yyyy-MM-dd and shown in the locale's pattern.
								// For example, "2001-02-03" is shown as that locale's form of the
								// 3rd of February. Parse errors leave the field empty.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								String pattern = CurrencyFormatter.getDatePattern(Locale.getDefault());

								pickerField.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(formatter.parse(property.value)));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// track user input
						customFieldViews.put(customField, pickerField);

						// add element on the view
						customFieldsLayout.addView(pickerField);

						break;
					case "radio_button":
						RadioGroup radioGroup = new RadioGroup(context);
						radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						// add each possible option of selection
						for (int i = 0; i < customField.multi_values_list.size(); i++) {
							final MultiValueCustomField value = customField.multi_values_list.get(i);

							final AppCompatRadioButton radio;

							if(instance != null && ThemeUtils.hasCustomColors()) {
								radio = new AppCompatRadioButton(getContext());
								ThemeUtils.applyCheckBoxStyle(radio, instance);
							} else {
								radio = (AppCompatRadioButton) LayoutInflater.from(context).inflate(R.layout.model_radio, null);
							}

							// below API 22 the holo drawable is set explicitly
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
								radio.setButtonDrawable(Resources.getSystem().getIdentifier("btn_radio_holo_light","drawable","android"));
							}

							radio.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							radio.setText(CustomField.getFieldValueByLanguage(value, fieldLanguage));
							// The radio id is the field id string with the option index appended,
							// then parsed. For example, field "12" and option 3 give "123", i.e.
							// 123. A non-numeric field id throws NumberFormatException here.
							radio.setId(Integer.parseInt(customField.id + i));

							// The lookup repeats for every option, but the result is the same each
							// time. The one that matches the 1-based stored position is checked.
							property = findProperty(user.userInfo.properties, customField.id);
							if (property != null) {
								// keep the property id so the submitted attribute refers to it
								customField.property_id = property.id;

								int selection = -1;
								try {
									// property.value is supposed to contain the selected position,
									// 1 being the first selection
									selection = Integer.parseInt(property.value) - 1;
								} catch (Exception e) {
									// not a number, nothing selected
								}

								if (i == selection) {
									radio.setChecked(true);
								} else {
									radio.setChecked(false);
								}
							}

							radioGroup.addView(radio);
						}

						// track user input
						radioGroup.setOnCheckedChangeListener((group, checkedId) -> onRadioChecked(group, checkedId));

						// needs id for further reference on the same field
						radioGroup.setId(Integer.parseInt(customField.id));

						customFieldViews.put(customField, radioGroup);
						customFieldsLayout.addView(radioGroup);

						break;
					case "check_box":
						CheckBoxGroup checkBoxGroup = new CheckBoxGroup();

						// add each possible option of selection
						for (int i = 0; i < customField.multi_values_list.size(); i++) {
							final MultiValueCustomField value = customField.multi_values_list.get(i);

							AppCompatCheckBox checkBox;
							if(instance != null && ThemeUtils.hasCustomColors()) {
								checkBox = new AppCompatCheckBox(getContext());
								ThemeUtils.applyCheckBoxStyle(checkBox, instance);
							} else {
								checkBox = (AppCompatCheckBox) LayoutInflater.from(context).inflate(R.layout.model_checkbox, null);
							}

							// below API 22 the holo drawable is set explicitly
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
								checkBox.setButtonDrawable(
										Resources.getSystem().getIdentifier("btn_check_holo_light","drawable","android")
								);
							}

							checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							checkBox.setText(CustomField.getFieldValueByLanguage(value, fieldLanguage));

							checkBoxGroup.add(checkBox);
							// Check boxes go straight into the custom layout, with no wrapping
							// group view, so only the CheckBoxGroup ties them to their field.
							customFieldsLayout.addView(checkBox);
						}

						// define the checkboxes to turn on, based on property.value
						// value will have something like "1|3", meaning first and third selections by user
						property = findProperty(user.userInfo.properties, customField.id);
						if (property != null) {
							try {
								if (property.value != null && !property.value.isEmpty()) {
									StringTokenizer st = new StringTokenizer(property.value, "|");
									while (st.hasMoreTokens()) {
										// Tokens are 1-based. For example, "1|3" checks boxes 0
										// and 2. checkAt swallows out-of-range positions, and a
										// non-number token stops the remaining tokens.
										checkBoxGroup.checkAt(Integer.parseInt(st.nextToken()) - 1);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// keep the property id so the submitted attribute refers to it
							customField.property_id = property.id;
						}

						customFieldViews.put(customField, checkBoxGroup);
						break;
					case "combo_box":
						createSpinnerField(null, customField, context, fieldLanguage);
						break;
				}
			}
		}

		loadingCustomFields = false;
	}

	private void createSpinnerField(AppCompatSpinner spinner, CustomField customField, Context context, String fieldLanguage) {
		if (spinner == null) {
			spinner = (AppCompatSpinner) LayoutInflater.from(context).inflate(R.layout.model_spinner, null);
		}

		// needs id for further reference on the same field
		spinner.setId(Integer.parseInt(customField.id));

		String parentValue = "";
		// change values in case the field depends on another, use current selection of the parent
		if (customField.parent_id != null && !customField.parent_id.isEmpty()) {
			// find the parent field
			CustomField parent = genericUser.findParent(customField.parent_id);
			if (parent != null) {
				// 1 based position currently chosen on the parent
				Object parentView = customFieldViews.get(parent);
				if (parentView instanceof Spinner) {
					// Parent values are 1-based positions, the same encoding submitForm sends. For
					// example, a parent spinner at position 0 gives "1".
					parentValue = "" + ((((Spinner) customFieldViews.get(parent)).getSelectedItemPosition() + 1));
				} else if (parentView instanceof RadioGroup) {
					RadioGroup group = ((RadioGroup) customFieldViews.get(parent));
					// If no radio is checked, findViewById(-1) gives null, indexOfChild returns
					// -1, and parentValue becomes "0". Then only options with an empty
					// parent_value match.
					parentValue = "" + (group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1);
				}
			}
		}

		List<String> multiValues = new LinkedList<>();

		// all multi values of this combo box; i. e. all possible options the user can select from
		for (MultiValueCustomField value : customField.multi_values_list) {

			// keep options matching the parent's selection, plus those without a parent value
			if ((!parentValue.isEmpty() && value.parent_value.equals(parentValue)) || value.parent_value.isEmpty()) {
				multiValues.add(CustomField.getFieldValueByLanguage(value, fieldLanguage));
			}
		}

		// keep at least one (empty) option in the spinner
		if (multiValues.size() == 0) {
			multiValues.add("");
		}

		// It already exists one spinner added to the layout, so it needs an update of its options too
		if (spinner.getAdapter() != null) {
			ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) spinner.getAdapter();
			spinnerAdapter.clear();
			spinnerAdapter.addAll(multiValues);
			spinnerAdapter.notifyDataSetChanged();
		} else {
			// new spinner, set the adapter with all options
			ArrayAdapter<String> options;

			if(instance != null && ThemeUtils.hasCustomColors()) {
				options = new ThemedSpinnerAdapter(context, R.layout.model_spinner_item, multiValues, instance) {
					@NonNull
					@SuppressLint("ViewTag")
					@Override
					public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
						final View view = super.getView(position, convertView, parent);
						// tag the view with its option text
						view.setTag(getItem(position));
						return view;
					}
				};
			} else {
				spinner.getBackground().setColorFilter(getResources().getColor(R.color.default_spinner_color_filter), PorterDuff.Mode.SRC_ATOP);
				spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				options = new ArrayAdapter<String>(context, R.layout.model_spinner_item, multiValues) {
					@NonNull
					@SuppressLint("ViewTag")
					@Override
					public View getView(int position, View convertView, @NonNull ViewGroup parent) {
						final View view = super.getView(position, convertView, parent);
						// tag the view with its option text
						view.setTag(getItem(position));
						return view;
					}
				};
			}

			spinner.setAdapter(options);
		}

		// track user selection choice
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> spinner, View v, int selection, long id) {
				refreshDependentFields((Spinner) spinner);
			}

			public void onNothingSelected(AdapterView<?> spinner) {
				// No action needed.
			}
		});

		// look for previous user value, selection missing results in no selection on the box at all
		Property property = findProperty(genericUser.userInfo.properties, customField.id);
		if (property != null) {
			// keep the property id so the submitted attribute refers to it
			customField.property_id = property.id;

			int selection = -1;
			try {
				// property.value is supposed to contain the selected position,
				// 1 being the first selection
				selection = Integer.parseInt(property.value) - 1;
			} catch (Exception e) {
				// silently ignore
			}

			// A stored position beyond the new option list is not applied.
			if (selection >= 0 && selection < spinner.getAdapter().getCount()) {
				spinner.setSelection(selection);
			}
		}

		// add element on the view if needed
		if (!customFieldViews.containsValue(spinner)) {
			customFieldViews.put(customField, spinner);
			customFieldsLayout.addView(spinner);
		}
	}

	private void showSignupHtml(String htmlString) {
		if(htmlFragment == null) {
			htmlFragment = new WebViewFragment();
			htmlFragment.setInstance(instance);
			htmlFragment.setFallbackHtml(htmlString);
			htmlFragment.setProgressListener(this);
			htmlFragment.setFullWidth(true);

			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(htmlWebviewLayout.getId(), htmlFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else {
			htmlFragment.setFallbackHtml(htmlString);
			htmlFragment.reload();
		}
	}

	// refresh a field and its dependents
	private void refreshDependentFields(Object parentView) {
		int parentId = 0;

		if (parentView instanceof Spinner) {
			parentId = ((Spinner)parentView).getId();
		} else if (parentView instanceof RadioGroup) {
			parentId = ((RadioGroup)parentView).getId();
		}

		try {
			Context context = getContext();
			if (context == null) {
				return;
			}

			// Falls back to an empty language when there is no instance, whereas buildCustomFields
			// always starts from the app language.
			String fieldLanguage = instance != null ? EitvApplication.currentInstanceInfo.language : "";
			if (genericUser.userInfo.email != null && !genericUser.userInfo.email.isEmpty()) {
				// email is filled, means genericUser.userInfo was populated
				fieldLanguage = genericUser.userInfo.language;
			}

			// Iterating the map's keys while createSpinnerField puts only existing spinners back
			// keeps the key set unchanged. A new key here would break the iteration.
			for (CustomField customField : customFieldViews.keySet()) {
				// this element is dependent of the modified parent
				if (customField.parent_id != null && !customField.parent_id.isEmpty()) {
					try {
						// A field whose parent_id is not a number is skipped rather than aborting
						// the refresh of the others.
						if (parentId != Integer.parseInt(customField.parent_id)) {
							continue;
						}
					}
					catch (Exception e) {
						// conversion error, just continue to next field
						continue;
					}

					// rebuild combo box values based on new dependency
					AppCompatSpinner spinner = (AppCompatSpinner)customFieldViews.get(customField);

					// updated child spinner
					createSpinnerField(spinner, customField, context, fieldLanguage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fillUserInfo(UserInfo userInfo) {
		if (userInfo.email != null && !userInfo.email.isEmpty()) {
			nameField.setText(userInfo.name);
			emailField.setText(userInfo.email);
			emailConfirmField.setText(userInfo.email);

			// select according to language
			selectLanguage(userInfo.language);

			if (userInfo.cpf != null && !userInfo.cpf.isEmpty()) {
				// select according to user nationality
				if (userInfo.brazilian) {
					selectNationality(true);
					// The stored CPF is shown without separators so the CPF mask can format it
					// again.
					cpfField.setText(userInfo.cpf.replace("-", "").replace(".", ""));
				} else {
					selectNationality(false);
					othersRadio.setChecked(true);
					internationalIdField.setText(userInfo.cpf);
				}
			}

			// remove pass, pass confirm and upload for social media user login
			if (userInfo.facebook || userInfo.google) {
				passwordField.setVisibility(View.GONE);
				passwordConfirmField.setVisibility(View.GONE);

				// Social accounts have no password and no picture upload, so those fields and the
				// upload widget are removed.
				getChildFragmentManager().beginTransaction().remove(uploadFragment).commit();
			}
		} else {
			// user without stored info: defaults to the application language
			selectLanguage(EitvApplication.currentInstanceInfo.language);
		}
	}

	private Property findProperty(List<Property> properties, String customFieldId) {
		for (Property property : properties) {
			// Properties whose custom_field_id is null would throw here; the list itself must not
			// be null.
			if (property.custom_field_id.equals(customFieldId)) {
				return property;
			}
		}

		return null;
	}

	// radio group of a custom field changed, refresh its dependents
	private void onRadioChecked(RadioGroup radioGroup, int index) {
		refreshDependentFields(radioGroup);
	}

	// radio button to control action on nationality box choice
	private void onNationalityChanged(RadioGroup radioGroup, int checked) {
		if (checked == brazilianRadio.getId()) {
			cpfField.setVisibility(View.VISIBLE);
			internationalIdField.setVisibility(View.GONE);
		} else if (checked == othersRadio.getId()) {
			cpfField.setVisibility(View.GONE);
			internationalIdField.setVisibility(View.VISIBLE);
		}
	}

	private void releaseUriPermission(String uri) {
		Context context = getContext();

		if (context != null) {
			context.getContentResolver().releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	private void selectLanguage(String lang) {
		// Unknown codes leave every language radio as it was. A null code throws in the string
		// switch.
		switch (lang) {
			case "pt": portugueseRadio.setChecked(true); break;
			case "en": englishRadio.setChecked(true); break;
			case "de": germanRadio.setChecked(true); break;
			case "es": spanishRadio.setChecked(true); break;
			default: break;
		}
	}

	private void selectNationality(boolean isBrazilian) {
		if (!isBrazilian) {
			othersRadio.setChecked(true);
		} else {
			brazilianRadio.setChecked(true);
		}
	}

	private void submitForm() {
		FormUserData newUser = new FormUserData();
		// Form fields are validated only for form signups. Social signups send only language and
		// custom fields.
		if (socialUserData == null) {
			nameField.setError(null);
			emailField.setError(null);
			emailConfirmField.setError(null);
			passwordField.setError(null);
			passwordConfirmField.setError(null);

			newUser.name = nameField.getText();
			newUser.email = emailField.getText();
			newUser.password = passwordField.getText();
			newUser.email_confirmation = emailConfirmField.getText();
			newUser.password_confirmation = passwordConfirmField.getText();

			if (englishRadio.isChecked()) {
				newUser.language = "en";
			} else if (portugueseRadio.isChecked()) {
				newUser.language = "pt";
			} else if (spanishRadio.isChecked()) {
				newUser.language = "es";
			} else if (germanRadio.isChecked()) {
				newUser.language = "de";
			}

			boolean hasError = false;

			// if the user flag cpf or international_id are activated by user_cpf_required or
			// user_international_id_required,  then one of them should exist,
			// 	if user_cpf_required, then, should be valid
			InstanceInfo instanceInfo = instance.instanceInfo;
			// When both are required, the visible field (chosen by the nationality radios) decides
			// which identifier is sent.
			if (instanceInfo.user_cpf_required || instanceInfo.user_international_id_required) {
				if (internationalIdField.getVisibility() == View.VISIBLE) {
					newUser.brazilian = false;
					newUser.international_id = internationalIdField.getText();
				} else {
					newUser.brazilian = true;
					// The CPF is sent with the mask's dots and dash stripped.
					newUser.cpf = cpfField.getText().replace("-", "").replace(".", "");
				}
			}

			// validate the input
			boolean hasName = !newUser.name.isEmpty();
			boolean hasEmail = !TextUtils.isEmpty(newUser.email) && Patterns.EMAIL_ADDRESS.matcher(newUser.email).matches();
			boolean hasEmailC = !TextUtils.isEmpty(newUser.email_confirmation) && Patterns.EMAIL_ADDRESS.matcher(newUser.email_confirmation).matches();
			boolean hasCpf = CpfValidator.isValid(newUser.cpf);
			boolean hasInternationalId = newUser.international_id != null && !newUser.international_id.isEmpty();

			if (!hasName) {
				nameField.setError(getResources().getString(R.string.invalid_name));
				hasError = true;
			}

			if (!hasEmail) {
				emailField.setError(getResources().getString(R.string.invalid_email));
				hasError = true;
			}

			if (!hasEmailC) {
				emailConfirmField.setError(getResources().getString(R.string.invalid_email));
				hasError = true;
			}

			// cpf is checked only while its field is shown
			if (!hasCpf && instance.instanceInfo.user_cpf_required && cpfField.getVisibility() == View.VISIBLE) {
				cpfField.setError(getResources().getString(newUser.cpf.isEmpty() ? R.string.coupon_field_required : R.string.invalid_number));
				hasError = true;
			}

			if (!hasInternationalId && instance.instanceInfo.user_international_id_required && internationalIdField.getVisibility() == View.VISIBLE) {
				internationalIdField.setError(getResources().getString(R.string.coupon_field_required));
				hasError = true;
			}

			// email and password confirmation
			if (!newUser.email.equals(newUser.email_confirmation) && !newUser.email_confirmation.isEmpty()) {
				emailConfirmField.setError(getResources().getString(R.string.wrong_email_confirmation));
				hasError = true;
			}

			if (editingExisting) {
				// user is ok to have empty pass and pass confirmation
				if (!newUser.password.equals(newUser.password_confirmation)) {
					passwordConfirmField.setError(getResources().getString(R.string.wrong_password_confirmation));
					hasError = true;
				}

				// When editing, an empty password keeps the current one, but a new one must have
				// at least 6 characters. The short-password case returns at once, before the other
				// errors are shown.
				if (!newUser.password.isEmpty() && newUser.password.length() < 6) {
					passwordField.setError(getResources().getString(R.string.short_password));

					scrollView.smoothScrollTo(0, 0);
					return;
				}
			} else {
				// simple password confirmation case
				if (!newUser.password.equals(newUser.password_confirmation)) {
					passwordConfirmField.setError(getResources().getString(R.string.wrong_password_confirmation));
					hasError = true;
				}

				// A new user needs at least 6 characters. This check returns early, so other
				// flagged fields are still marked but no dialog is shown.
				if (newUser.password.length() < 6) {
					passwordField.setError(getResources().getString(R.string.short_password));

					scrollView.smoothScrollTo(0, 0);
					return;
				}
			}

			if (hasError) {
				scrollView.smoothScrollTo(0, 0);
				return;
			}
		}

		String fieldLanguage = EitvApplication.currentInstanceInfo.language;
		List<String> requiredFieldsMissing = new LinkedList<>();

		int bindId = 0;

		if (socialUserData != null) {
			socialUserData.properties_attributes = new LinkedHashMap<>();

			if (englishRadio.isChecked()) {
				socialUserData.language = "en";
			} else if (portugueseRadio.isChecked()) {
				socialUserData.language = "pt";
			} else if (spanishRadio.isChecked()) {
				socialUserData.language = "es";
			} else if (germanRadio.isChecked()) {
				socialUserData.language = "de";
			}
		} else {
			newUser.properties_attributes = new LinkedHashMap<>();
		}

		for (CustomField customField : customFieldViews.keySet()) {
			// remove values because we are going to set new values down there
			customField.userInputValue = "";

			// location of input value depends on the type
			switch (customField.field_type) {
				case "text_box":
					// read EditText value and save in the customField.userInputValue
					customField.userInputValue = ((CustomInputField)customFieldViews.get(customField)).getText();
					break;
				case "date_picker":
					// read TextView value and save in the customField.userInputValue
					TextView dateText = ((TextView)customFieldViews.get(customField));
					try {
						String pattern = CurrencyFormatter.getDatePattern(Locale.getDefault());
						SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
						// saved as yyyy-MM-dd
						customField.userInputValue = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(formatter.parse(dateText.getText().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case "radio_button":
					// read RadioButton value and save in the customField.userInputValue with its selection position, 1 based
					ViewGroup radioGroup = (RadioGroup)customFieldViews.get(customField);
					for(int i = 0; i < radioGroup.getChildCount(); i++) {
						RadioButton btn = (RadioButton)(radioGroup.getChildAt(i));
						if(btn.isChecked()) {
							// Save value is (has the 1 based selected position)
							customField.userInputValue = "" + (i + 1);
							break;
						}
					}
					break;
				case "check_box":
					// read CheckBox values and save in the customField.userInputValue with its selection positions,
					// each selection position separated by a delimiter, 1 based, inside delimiters, in this case "|1|4|8|"
					CheckBoxGroup checkBoxGroup = (CheckBoxGroup)customFieldViews.get(customField);
					List<CheckBox> checkboxes = checkBoxGroup.getBoxes();
					for(int i = 0; i < checkboxes.size(); i++) {
						CheckBox checkBox = checkboxes.get(i);
						// Save result is (selected positions)
						if(checkBox.isChecked()) {
							// Each checked box adds "|n|". For example, boxes 1 and 3 give
							// "|1||3|", which the replace below turns into "|1|3|". If nothing is
							// checked, the value stays "", so a required field reports missing.
							customField.userInputValue += "|" + (i + 1) + "|";
						}
					}
					// save value is "|1|2|" (selected positions, index as 1 based)
					customField.userInputValue = customField.userInputValue.replace("||", "|");
					break;
				case "combo_box":
					// read Spinner value and save in the customField.userInputValue
					Spinner spinner = (Spinner)customFieldViews.get(customField);
					// Save result is ("1" - selected position, index as 1 based)
					customField.userInputValue = "" + (spinner.getSelectedItemPosition() + 1);
					break;
			}

			// validate user input over required field
			if (customField.required && customField.userInputValue.isEmpty()) {
				String fieldName = CustomField.getFieldNameByLanguage(customField, fieldLanguage);
				requiredFieldsMissing.add(fieldName);
			}

			PropertiesAttributes propertiesAttributes = new PropertiesAttributes();
			// property_id is set only where buildCustomFields found a stored property. Otherwise
			// it keeps whatever the field object held.
			propertiesAttributes.id = customField.property_id;
			propertiesAttributes.custom_field_id = customField.id;
			propertiesAttributes.value = customField.userInputValue;

			if(socialUserData != null) {
				// Attributes are keyed "0", "1", ... in map order. The LinkedHashMap keeps the
				// order in which fields were built.
				socialUserData.properties_attributes.put("" + bindId++, propertiesAttributes);
			} else {
				newUser.properties_attributes.put("" + bindId++, propertiesAttributes);
			}
		}

		// all custom field that was required but was not populated by any user selection will
		// be reported here
		StringBuilder errorBuilder = new StringBuilder();
		for (String missingRequired : requiredFieldsMissing) {
			errorBuilder.append("\n* ");
			errorBuilder.append(missingRequired);
		}
		// Terms acceptance is required only when creating a user, since the terms layout is hidden
		// when editing.
		if (user == null && !termsCheckBox.isChecked()) {
			errorBuilder.append("\n* ");
			errorBuilder.append(getString(R.string.must_accept_terms));
		}

		String errors = errorBuilder.toString();
		if (!errors.isEmpty()) {
			// required field(s) missing, informs user
			showError(getString(R.string.required_fields_warning) + "\n" + errors);
		} else {
			// Only one request at a time: while a submit is in flight, further taps on send are
			// ignored.
			if (pendingRequest != null) {
				return;
			}

			if(socialUserData != null) {
				pendingRequest = HttpRequester.submitNewSocialUser(this, socialUserData);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// uploadFragment exists only for form signups; the social branch above never
				// reaches it.
				UploadData uploadData = uploadFragment.getUploadData();
				// convert to byte array only
				if (uploadData != null) {
					if (uploadData.getByteArrayFileUri() != null) {

						// The picked file is read into memory before sending. Afterwards the
						// persisted read grant is released, and a SecurityException from that
						// release is ignored.
						uploadData.setFileByteArray(
								FileReader.readBytes(getContext(), Uri.parse(uploadData.getByteArrayFileUri()))
						);

						// release permission if possible
						try {
							releaseUriPermission(uploadData.getByteArrayFileUri());
						} catch (SecurityException e) {
							// ignored
						}
					}
				}

				if(user == null) {
					pendingRequest = HttpRequester.submitNewUser(this, newUser, uploadData);
				} else {
					pendingRequest = HttpRequester.submitFormEditUser(this, user.userInfo.id, newUser, uploadData);
				}

				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showError(String error) {
		DialogHelper.showMessage(getContext(), instance, error);
		scrollView.scrollTo(0, 0);
	}

	private void showFormErrors(FormUserResponse newUserResponse) {
		if(newUserResponse != null && newUserResponse.errors != null && newUserResponse.errors.user != null) {
			if(newUserResponse.errors.user.name != null && newUserResponse.errors.user.name.size() > 0) {
				nameField.setError(newUserResponse.errors.user.name.get(0));
			}

			if(newUserResponse.errors.user.email != null && newUserResponse.errors.user.email.size() > 0) {
				emailField.setError(newUserResponse.errors.user.email.get(0));
			}

			if(newUserResponse.errors.user.password != null && newUserResponse.errors.user.password.size() > 0) {
				passwordField.setError(newUserResponse.errors.user.password.get(0));
			}

			if(newUserResponse.errors.user.cpf != null && newUserResponse.errors.user.cpf.size() > 0) {
				// The server reports the identifier error under cpf for both kinds, so it goes to
				// whichever field is visible.
				if (cpfField.getVisibility() == View.VISIBLE) {
					cpfField.setError(newUserResponse.errors.user.cpf.get(0));
				} else {
					internationalIdField.setError(newUserResponse.errors.user.cpf.get(0));
				}
			}

			if(newUserResponse.errors.user.international_id != null && newUserResponse.errors.user.international_id.size() > 0) {
				internationalIdField.setError(newUserResponse.errors.user.international_id.get(0));
			}

			// An upload error is shown by itself, in place of the generic register error.
			if(newUserResponse.errors.user.user_file != null && newUserResponse.errors.user.user_file.size() > 0) {
				showError(newUserResponse.errors.user.user_file.get(0));
				return;
			}
		}

		// Field errors are marked inline, and the generic dialog is shown as well.
		if(getActivity() != null) {
			showError(getActivity().getString(R.string.register_error));
		}
	}

	/**
	 * Forwards results to the child fragments so the upload widget receives its picked file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// dispatch to child fragments
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showTermsDialog() {
		Runnable checkTerms = new Runnable() {
			@Override
			public void run() {
				termsCheckBox.setChecked(true);
			}
		};

		Runnable uncheckTerms = new Runnable() {
			@Override
			public void run() {
				termsCheckBox.setChecked(false);
			}
		};

		DialogHelper.showTermsDialog(getContext(), instance, checkTerms, uncheckTerms);
	}

	public void applyThemeToFields() {
		// Apply theme colors
		ThemeUtils.applyTheme(scrollView, instance);

		ThemeUtils.styleText(nameField, instance);
		ThemeUtils.styleText(emailField, instance);
		ThemeUtils.styleText(emailConfirmField, instance);

		ThemeUtils.styleText(passwordField, instance);
		ThemeUtils.styleText(passwordConfirmField, instance);

		ThemeUtils.styleText(cpfField, instance);
		ThemeUtils.styleText(internationalIdField, instance);
		ThemeUtils.styleText(languageLabel, instance);

		ThemeUtils.applyTheme(languageRadioGroup, instance);
		ThemeUtils.applyTheme(nationalityRadioGroup, instance);

		ThemeUtils.applyCheckBoxStyle(englishRadio, instance);
		ThemeUtils.applyCheckBoxStyle(portugueseRadio, instance);
		ThemeUtils.applyCheckBoxStyle(spanishRadio, instance);
		ThemeUtils.applyCheckBoxStyle(germanRadio, instance);
		ThemeUtils.applyCheckBoxStyle(termsCheckBox, instance);

		ThemeUtils.applyCheckBoxStyle(brazilianRadio, instance);
		ThemeUtils.applyCheckBoxStyle(othersRadio, instance);

		ThemeUtils.styleProgressBar(progressBar, instance);
		ThemeUtils.styleButton(sendButton, instance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.edit_user_fragment, container, false);

		scrollView = rootView.findViewById(R.id.edit_user_scroll);
		formLayout = rootView.findViewById(R.id.edit_user_form_layout);

		nameField = rootView.findViewById(R.id.edit_user_name);
		emailField = rootView.findViewById(R.id.edit_user_email);
		emailConfirmField = rootView.findViewById(R.id.edit_user_email_confirm);

		passwordField = rootView.findViewById(R.id.edit_user_password);
		passwordConfirmField = rootView.findViewById(R.id.edit_user_pass_confirm);

		cpfField = rootView.findViewById(R.id.edit_user_cpf);
		internationalIdField = rootView.findViewById(R.id.edit_user_international_id);

		languageLabel = rootView.findViewById(R.id.edit_user_language_label);
		languageRadioGroup = rootView.findViewById(R.id.edit_user_radio_group);
		englishRadio = rootView.findViewById(R.id.edit_user_radio_english);
		portugueseRadio = rootView.findViewById(R.id.edit_user_radio_ptbr);
		spanishRadio = rootView.findViewById(R.id.edit_user_radio_spanish);
		germanRadio = rootView.findViewById(R.id.edit_user_radio_german);

		customFieldsLayout = rootView.findViewById(R.id.edit_user_custom_layout);

		sendButton = rootView.findViewById(R.id.edit_user_send_button);
		progressBar = rootView.findViewById(R.id.edit_user_progress);

		termsLayout = rootView.findViewById(R.id.edit_user_service_terms_layout);
		termsCheckBox = rootView.findViewById(R.id.edit_user_sevice_terms_check);

		htmlWebviewLayout = rootView.findViewById(R.id.edit_user_html_webview_layout);

		nationalityLayout = rootView.findViewById(R.id.edit_user_nationality);
		nationalityRadioGroup = rootView.findViewById(R.id.edit_user_nationality_radio_group);
		brazilianRadio = rootView.findViewById(R.id.edit_user_radio_nationality_brazilian);
		othersRadio = rootView.findViewById(R.id.edit_user_radio_nationality_others);

		// Set setSocialUser before the view is created, since it decides whether the upload widget
		// is added.
		if(socialUserData == null) {
			// upload of picture (not used on social logins)
			uploadFragment = new UploadWidgetFragment();
			uploadFragment.setInstance(instance);

			uploadFragment.setImageOnly(true);

			getChildFragmentManager().beginTransaction().add(R.id.edit_user_upload_layout, uploadFragment).commit();
		}

		applyThemeToFields();

		if (user == null) {
			// edit service terms dialog
			AppCompatTextView termsText = rootView.findViewById(R.id.edit_user_sevice_terms_text);
			termsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTermsDialog();
				}
			});

			termsCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking the box opens the terms dialog, whose actions set the final checked
					// state.
					if (termsCheckBox.isChecked()) {
						showTermsDialog();
					}
				}
			});

			// new user, show html area and terms dialog
			if (instance.instanceInfo.signup_html_field != null && !instance.instanceInfo.signup_html_field.isEmpty()) {
				showSignupHtml(instance.instanceInfo.signup_html_field);
			}
		} else {
			// editing an existing user
			termsLayout.setVisibility(View.GONE);
			htmlWebviewLayout.setVisibility(View.GONE);
		}

		if (instance.instanceInfo.user_international_id_required) {
			internationalIdField.setVisibility(View.VISIBLE);
		}

		if (instance.instanceInfo.user_cpf_required) {
			// CPF mask
			MaskWatcher cpfMask = new MaskWatcher(MASK_CPF, 0, null, cpfField);
			cpfField.addMaskWatcher(cpfMask);

			cpfField.setVisibility(View.VISIBLE);
		}

		// The nationality choice appears only when both identifiers are required. Brazilian is the
		// default, so the CPF field shows and the international field is hidden.
		if (instance.instanceInfo.user_cpf_required && instance.instanceInfo.user_international_id_required) {
			nationalityLayout.setVisibility(View.VISIBLE);
			// toggle cpf and international id fields by nationality
			nationalityRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
				onNationalityChanged(group, checkedId);
			});
			// select brazilian as default
			selectNationality(true);
			internationalIdField.setVisibility(View.GONE);
		}

		// send form to server
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		});

		// The form stays hidden until the GenericUser response has filled it and built the custom
		// fields.
		formLayout.setVisibility(View.GONE);
		// hashmap to track custom field input
		customFieldViews = new LinkedHashMap<>();

		if (Build.VERSION.SDK_INT >= 26 && getActivity() != null) {
			// remove the auto fill framework dialog on login screen
			getActivity().getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}

		if(socialUserData != null) {
			nameField.setVisibility(View.GONE);
			emailField.setVisibility(View.GONE);
			emailConfirmField.setVisibility(View.GONE);

			passwordField.setVisibility(View.GONE);
			passwordConfirmField.setVisibility(View.GONE);

			cpfField.setVisibility(View.GONE);
		}

		// editingExisting is set after the request is sent; this holds because the response
		// arrives later, on the main thread.
		if (user == null) {
			// creating a new user from scratch
			HttpRequester.requestNewUserCustomFields(this);
			editingExisting = false;
		} else {
			// update an existing user
			HttpRequester.requestEditUser(this, user.userInfo.id);
			editingExisting = true;
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(customFieldViews != null) {
			customFieldViews.clear();
		}
		// Views are dropped with the view hierarchy. A form answer arriving after this finds
		// customFieldViews null and builds nothing.
		customFieldViews = null;
		htmlFragment = null;
		uploadFragment = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The social data and callback outlive the view, which is built again from them.
		socialUserData = null;
		callback = null;
	}

	@Override
	public void onCertificateStart(String request){}
	@Override
	public void onCertificateResult(String result) {
		if(listener != null) {
			listener.onCertificateResult(result);
		}
	}
	@Override
	public void setInstance (Instance instance) {
		this.instance = instance;
	}

	@Override
	public void setUser(User user) {
		this.user = user;
	}
	public void setListener(CertificateCallback listener) {
		this.listener = listener;
	}
	public void setSocialUser(SocialUserData socialUser) {
		this.socialUserData = socialUser;
	}
	public void setCallback(SocialLoginListener callback) {
		this.callback = callback;
	}

	// Callback
	@Override
	public void onFailure(Call call, Throwable t) {
		scrollView.scrollTo(0, 0);
		progressBar.setVisibility(View.GONE);
		// Clearing the pending call before the cancel check lets a cancelled request be retried
		// too.
		pendingRequest = null;

		if (call.isCanceled()) {
			// canceled request
			return;
		}

		if (getActivity() != null) {
			showError(getActivity().getString(R.string.error_try_again_later));
		}
	}

	@Override
	public void onResponse(Call call, Response response) {
		// fillup the form with all fields
		if (response.isSuccessful()) {
			// The same callback serves the form load (GenericUser), the submit (FormUserResponse)
			// and a status reply (DefaultStatusResponse), so the body type decides which branch
			// runs.
			if(response.body() instanceof GenericUser && customFieldViews != null) {
				genericUser = (GenericUser)response.body();
				Log.d("LOGIN:", "genericUser: " + genericUser);

				fillUserInfo(genericUser.userInfo);

				buildCustomFields(genericUser);
				formLayout.setVisibility(View.VISIBLE);
			}

			if(response.body() instanceof FormUserResponse) {
				FormUserResponse responseData = (FormUserResponse)response.body();
				// new user was created successfully
				if (responseData.isSuccessful()) {
					if(callback != null) {
						if(socialUserData != null) {
							callback.onSocialLogin(socialUserData);
						} else {
							if(responseData.screen && !responseData.message.isEmpty()) {
								callback.onLoginError(responseData.message);
							} else {
								callback.onLoginSuccess();
							}
						}
					}

					// A successful submit returns early, so the progress bar stays visible and
					// pendingRequest is not cleared; the fragment is expected to be left through
					// the callback.
					return;
				} else {
					// show error messages related to each field
					showFormErrors(responseData);
				}
			}

			if(response.body() instanceof DefaultStatusResponse) {
				DefaultStatusResponse serverResponse = (DefaultStatusResponse)response.body();

				if(serverResponse.isSuccessful()) {
					if (callback != null) {
						callback.onLoginRequired();
					}
				} else {
					showError(serverResponse.message);
				}
			}

		} else {
			// show the errors parsed from the response
			showFormErrors(HttpRequester.parseNewUserError(response));
		}

		// Every other path ends here and clears pendingRequest, which lets submitForm send again
		// after an error.
		progressBar.setVisibility(View.GONE);
		pendingRequest = null;
	}
}
