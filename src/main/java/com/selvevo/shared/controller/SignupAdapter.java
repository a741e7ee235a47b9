package com.selvevo.shared.controller;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.model.MobileRegAddress;
import com.selvevo.shared.model.MobileRegAddressList;
import com.selvevo.shared.model.MobileRegistrationUser;
import com.selvevo.shared.model.MobileRegistrationUserResponse;
import com.selvevo.shared.model.NewUserObject;
import com.selvevo.shared.model.StateProvince;
import com.selvevo.shared.view.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds everything the sign-up screens collect, from the registration key lookup to the new user
 * post. One instance is handed from screen to screen. Every task returns a non-null result, so the
 * screens always get a completion or an error.
 */
public class SignupAdapter extends SelveVoBaseDataListAdapter {

	public enum SignupTask implements SelveVoTaskType {
		GET_USER_INFO_FROM_QUICK_KEY,
		GET_USER_INFO_FROM_FULL_REG_KEY,
		GET_SHOW_COMPANY_NAME,
		GET_COMPANY_ADDRESSES,
		GET_STATE_DROPDOWN,
		GET_KEY_IS_WIFI,
		GET_TIMEZONE_DROPDOWN,
		CONVERT_OLSON_TO_WINDOWS_TZ_ID,
		CREATE_NEW_USER,
		LOGIN
	}

	public enum AddressInputMethod {
		SELECT_FROM_LIST_OF_WEB_APP_ADDRESSES,
		USER_INPUT_NEW_ADDRESS
	}

	/**
	 * Row of the abbreviated time zone list that opens the full list.
	 */
	public static final String SEE_FULL_LIST = "See full list";

	/**
	 * The abbreviated list offers these North American zones, in this order, when the full list
	 * has them.
	 */
	private static final String[] COMMON_TIME_ZONES = {
			"Eastern Standard Time",
			"Central Standard Time",
			"Mountain Standard Time",
			"US Mountain Standard Time",
			"Pacific Standard Time",
			"Alaskan Standard Time",
			"Hawaiian Standard Time",
			"Atlantic Standard Time",
			"Newfoundland Standard Time"
	};

	private String userEmail;
	private String quickKey;
	private String fullRegKey;
	private MobileRegistrationUser regUser;

	private String password;
	private String secAnswer;
	private String secQuestionFull;
	private String secQuestionShort;

	private String firstName;
	private String lastName;

	private boolean showCompanyName = false;
	private String companyName;

	private MobileRegAddressList webAppAddresses = new MobileRegAddressList();
	private AddressInputMethod addressInputMethod;
	private MobileRegAddress activeAddress;
	private MobileRegAddress inputAddress;

	private StateProvince[] states = new StateProvince[0];
	private String selectedState;

	private boolean keyIsWiFi = false;
	private String[] fullTimeZoneList = new String[0];
	private String[] abbreviatedTimeZoneList = new String[] {SEE_FULL_LIST};
	private String selectedTimeZone;

	public SignupAdapter(BaseActivity context) {
		super(context);
		webAppAddresses.ResponseAddresses = new MobileRegAddress[0];
	}

	public String getQuickKey() {
		return quickKey;
	}

	public String getUserEmail() {
		return userEmail;
	}

	/**
	 * Null until a question is picked.
	 */
	public String getShortSecQuestion() {
		return secQuestionShort;
	}

	public void setSecurityInfo(String password, String answer) {
		this.password = password;
		this.secAnswer = answer;
	}

	public void setSecurityQuestion(String fullText, String nickname) {
		this.secQuestionFull = fullText;
		this.secQuestionShort = nickname;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setNameInfo(String first, String last) {
		this.firstName = first;
		this.lastName = last;
	}

	public boolean getShowCompanyName() {
		return showCompanyName;
	}

	/**
	 * The company name the server already knows: from the web app addresses, else from the CRM
	 * address. Null when neither has one, so the user types it. A name given to setCompanyName is
	 * not returned here.
	 */
	public String getCompanyName() {
		for (MobileRegAddress address : webAppAddresses.ResponseAddresses) {
			if (address.CompanyName != null && !address.CompanyName.isEmpty()) {
				return address.CompanyName;
			}
		}
		MobileRegAddress crmAddress = getCrmAddress();
		if (crmAddress != null && crmAddress.CompanyName != null && !crmAddress.CompanyName.isEmpty()) {
			return crmAddress.CompanyName;
		}
		return null;
	}

	public void setCompanyName(String name) {
		this.companyName = name;
	}

	public boolean getKeyIsWiFi() {
		return keyIsWiFi;
	}

	public String getSelectedTimeZone() {
		return selectedTimeZone;
	}

	public void setSelectedTimeZone(String timeZone) {
		this.selectedTimeZone = timeZone;
	}

	public String[] getFullTimeZoneList() {
		return fullTimeZoneList;
	}

	public String[] getAbbreviatedTimeZoneList() {
		return abbreviatedTimeZoneList;
	}

	public AddressInputMethod getAddressInputMethod() {
		return addressInputMethod;
	}

	public MobileRegAddress getActiveAddress() {
		return activeAddress;
	}

	public void SetActiveAddress(MobileRegAddress address) {
		this.activeAddress = address;
	}

	/**
	 * 0 when no address is picked or the picked one has no id.
	 */
	public int GetActiveAddressId() {
		if (activeAddress == null || activeAddress.AddressId == null) {
			return 0;
		}
		return activeAddress.AddressId;
	}

	/**
	 * The address the CRM holds for the user found by the registration key, or null.
	 */
	public MobileRegAddress getCrmAddress() {
		return regUser != null ? regUser.SalesforceAddress : null;
	}

	public String getSelectedState() {
		return selectedState;
	}

	public void setSelectedState(String state) {
		this.selectedState = state;
	}

	/**
	 * The states' values, as shown in the picker and sent as the address state.
	 */
	public String[] getStateList() {
		String[] list = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			list[i] = states[i].Value;
		}
		return list;
	}

	public void setAddressFromInput(String address1, String city, String state, String zip) {
		inputAddress = new MobileRegAddress();
		inputAddress.AddressOne = address1;
		inputAddress.City = city;
		inputAddress.State = state;
		inputAddress.ZipCode = zip;
	}

	public MobileRegAddressList getWebAppAddresses() {
		return webAppAddresses;
	}

	/**
	 * Keeps the user found by a key lookup: its names prefill the form, its key serves the later
	 * calls and its address prefills the typed-in address.
	 */
	private void keepUser(MobileRegistrationUser user) {
		regUser = user;
		if (user == null) {
			return;
		}
		if (user.RegKey != null) {
			fullRegKey = user.RegKey;
		}
		firstName = user.FirstName;
		lastName = user.LastName;
	}

	private void buildAbbreviatedTimeZoneList() {
		List<String> full = Arrays.asList(fullTimeZoneList);
		List<String> list = new ArrayList<String>();
		for (String tz : COMMON_TIME_ZONES) {
			if (full.contains(tz)) {
				list.add(tz);
			}
		}
		list.add(SEE_FULL_LIST);
		abbreviatedTimeZoneList = list.toArray(new String[list.size()]);
	}

	private NewUserObject buildNewUser() {
		NewUserObject newUser = new NewUserObject();
		newUser.FirstName = firstName;
		newUser.LastName = lastName;
		newUser.CompanyName = showCompanyName ? companyName : null;
		newUser.CompanyKey = fullRegKey;
		newUser.Email = userEmail;
		newUser.Password = password;
		newUser.PasswordQuestion = secQuestionFull;
		newUser.PasswordAnswer = secAnswer;
		newUser.TimeZoneId = keyIsWiFi ? selectedTimeZone : null;
		newUser.Address = addressInputMethod == AddressInputMethod.SELECT_FROM_LIST_OF_WEB_APP_ADDRESSES
				? activeAddress : inputAddress;
		return newUser;
	}

	@Override
	public int getItemViewLayoutId() {
		return R.layout.signup_yourinfo;
	}

	@Override
	public Object doTask(Object... params) throws Exception {
		SignupTask task = (SignupTask) params[0];
		SelveVoClient client = context.getClient();
		Object result;

		switch (task) {
			case GET_USER_INFO_FROM_QUICK_KEY: {
				// Kept before the call: the full key screen and the password screen need them
				// even when the server answers "User not found".
				userEmail = (String) params[1];
				quickKey = (String) params[2];
				MobileRegistrationUserResponse response = client.crossCheckPreRegKey(userEmail, quickKey);
				if (response == null) {
					response = new MobileRegistrationUserResponse();
				}
				if (response.UserFound) {
					keepUser(response.MobileRegistrationUserObject);
				}
				result = response;
				break;
			}
			case GET_USER_INFO_FROM_FULL_REG_KEY: {
				String regKey = (String) params[1];
				MobileRegistrationUserResponse response = client.crossCheckFullRegKey(regKey);
				if (response == null) {
					response = new MobileRegistrationUserResponse();
				}
				if (response.RegKeyIsValid) {
					fullRegKey = regKey;
					keepUser(response.MobileRegistrationUserObject);
				}
				result = response;
				break;
			}
			case GET_SHOW_COMPANY_NAME:
				showCompanyName = Boolean.TRUE.equals(client.getShowCompanyName(fullRegKey));
				result = showCompanyName;
				break;
			case GET_COMPANY_ADDRESSES: {
				MobileRegAddressList list = client.getWebAppAddresses(fullRegKey);
				if (list == null) {
					list = new MobileRegAddressList();
				}
				if (list.ResponseAddresses == null) {
					list.ResponseAddresses = new MobileRegAddress[0];
				}
				webAppAddresses = list;
				addressInputMethod = list.ResponseAddresses.length != 0
						? AddressInputMethod.SELECT_FROM_LIST_OF_WEB_APP_ADDRESSES
						: AddressInputMethod.USER_INPUT_NEW_ADDRESS;
				result = list;
				break;
			}
			case GET_STATE_DROPDOWN: {
				StateProvince[] list = client.getStateDropdownList(fullRegKey);
				states = list != null ? list : new StateProvince[0];
				result = states;
				break;
			}
			case GET_KEY_IS_WIFI:
				keyIsWiFi = Boolean.TRUE.equals(client.getKeyIsWifi(fullRegKey));
				result = keyIsWiFi;
				break;
			case GET_TIMEZONE_DROPDOWN: {
				String[] list = client.getTimeZoneDropDownList();
				fullTimeZoneList = list != null ? list : new String[0];
				buildAbbreviatedTimeZoneList();
				result = fullTimeZoneList;
				break;
			}
			case CONVERT_OLSON_TO_WINDOWS_TZ_ID: {
				// The phone's zone becomes the preselected one.
				String tz = client.getWindowsTzFromOlsonTz(TimeZone.getDefault().getID());
				selectedTimeZone = tz != null ? tz : "";
				result = selectedTimeZone;
				break;
			}
			case CREATE_NEW_USER:
				result = Boolean.TRUE.equals(client.createNewUser(buildNewUser()));
				break;
			case LOGIN:
				// Saved like a login from the sign-in screen, so the new session survives a
				// restart.
				client.setSaveProps(true);
				result = client.login(userEmail, password);
				break;
			default:
				result = null;
				break;
		}
		return result;
	}
}
