/*
 * Keeps the server's default modlet record during Wi-Fi commissioning and lets screens read and
 * edit its name, location, address and per-channel appliance details. doTask runs the client
 * calls, passing the MAC address given at construction where a call takes one.
 * ADD_DEFAULT_WIFI_MODLET replaces defaultModlet with the server's reply, which fills the fields
 * the getters read, and UPDATE_DEFAULT_WIFI_MODLET copies the edited fields into updateModlet and
 * sends it. A location is either picked from the reply's list or entered as new, and newLocation
 * holds a new one until a picker or an address choice clears it.
 */
package com.selvevo.shared.controller;

import com.selvevo.shared.R;
import com.selvevo.shared.model.Commissioning.DefaultModletResponse;
import com.selvevo.shared.model.Commissioning.ResponseApplianceType;
import com.selvevo.shared.model.Commissioning.ResponseLocation;
import com.selvevo.shared.model.Commissioning.UpdateDefaultModletRequest;
import com.selvevo.shared.model.MobileRegAddress;
import com.selvevo.shared.view.BaseActivity;

public class CommissioningAdapter extends SelveVoBaseDataListAdapter {
	
	public enum CommissioningTask implements SelveVoTaskType {
		CHECK_IF_WEB_APP_IS_REACHABLE,
		CHECK_IF_DISC_WIFI_DEV_EXISTS,
		ADD_DEFAULT_WIFI_MODLET,
		UPDATE_DEFAULT_WIFI_MODLET,
		START_THERMOSTAT_SEARCH,
		CHECK_FOR_JOINED_THERMOSTAT
	}
	
	/**
	 * Starts as an empty response and is replaced by the reply to ADD_DEFAULT_WIFI_MODLET.
	 */
	private DefaultModletResponse defaultModlet = new DefaultModletResponse();
	private UpdateDefaultModletRequest updateModlet = new UpdateDefaultModletRequest();
	/**
	 * Non-null only while the user has entered a location that the server does not have yet; its
	 * Id stays null.
	 */
	private ResponseLocation newLocation = null;
	private String macAddress;

	public CommissioningAdapter(BaseActivity context, String mac) {
		super(context);
		this.macAddress = mac;
	}
	
	public int getDefaultModletChannelCount() {
		return defaultModlet.ClientModlet.ModletChannels.length;
	}

	public ResponseApplianceType[] getDeviceTypes() {
		return defaultModlet.ResponseApplianceTypes;
	}

	public ResponseLocation[] getLocationList() {
		return defaultModlet.ResponseLocations;
	}

	public MobileRegAddress[] getAddresses() {
		return defaultModlet.ResponseAddresses;
	}
	
	public boolean getShowLocationDropdown() {
		return !defaultModlet.HideLocation;
	}

	public boolean modletIsBn() {
		return this.getDefaultModletChannelCount() == 1;
	}
	
	public boolean isDehumidifier() {
		// Checks channel 1 only and ignores case; a type id missing from the list gives "" and so
		// false.
		return this.getDeviceTypeName(1).equalsIgnoreCase("dehumidifier");
	}
	
	public String getDefaultModletName() {
		return defaultModlet.ClientModlet.Name;
	}

	public String getAddressName() {
		// Returns "" when no address resolves.
		String name = "";
		MobileRegAddress address = getSelectedAddress();
		if (address != null) {
			name = address.Name;
		}
		return name;
	}
	
	public int getActiveAddressId() {
		// Returns 0 when no address resolves.
		int id = 0;
		MobileRegAddress address = getSelectedAddress();
		if (address != null) {
			id = address.AddressId;
		}
		return id;
	}
	
	public MobileRegAddress getSelectedAddress() {
		MobileRegAddress address;

		// A single address is used whatever the location is; otherwise the address comes from the
		// new location's AddressId or from the modlet's current location.
		if (defaultModlet.ResponseAddresses.length == 1) {
			address = defaultModlet.ResponseAddresses[0];
		} else {
			// There are multiple addresses to choose from
			if (newLocation != null) {
				// A new location was entered; use the address it was created for
				address = resolveDefaultModletAddress(newLocation.AddressId);
			} else {
				int modletLocationId = defaultModlet.ClientModlet.LocationId;
				ResponseLocation modletLocation = resolveDefaultModletLocation(modletLocationId);
				address = resolveDefaultModletAddress(modletLocation.AddressId);
			}
		}
		
		return address;
	}
	
	public void setSelectedAddress(MobileRegAddress address) {
		// Drops any entered location, then takes the first known location at that address, or
		// starts a new unnamed one there.
		newLocation = null;
		setDefaultLocationFromAddress(address);
	}
	
	private void setDefaultLocationFromAddress(MobileRegAddress address) {
		ResponseLocation defaultLocation = null;
		// Stops at the first match: with locations 12 and 14 both at address 5, choosing address 5
		// picks location 12.
		for (int i = 0; defaultLocation == null && i < defaultModlet.ResponseLocations.length; i++) {
			if (defaultModlet.ResponseLocations[i].AddressId == address.AddressId) {
				defaultLocation = defaultModlet.ResponseLocations[i];
			}
		}
		
		if (defaultLocation != null) {
			defaultModlet.ClientModlet.LocationId = defaultLocation.Id;
			defaultModlet.ClientModlet.LocationName = defaultLocation.Nickname;
		} else {
			// No location at that address yet: the user names one there (location required).
			setNewLocation("", address.AddressId);
		}
	}
	
	public String getLocationName() {
		return defaultModlet.ClientModlet.LocationName;
	}
	
	public String getDeviceName(int channelPosition) {
		// channelPosition starts at 1, so position 1 reads ModletChannels[0]; the same holds for
		// every channel getter and setter.
		return defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceName;
	}
	
	public String getDeviceTypeName(int channelPosition) {
		String appTypeName = "";
		int appTypeId = defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceTypeId;
		// Looks the type name up by id and gives "" when the id is not in the list.
		for (int i = 0; i < defaultModlet.ResponseApplianceTypes.length; i++) {
			if (defaultModlet.ResponseApplianceTypes[i].Id == appTypeId) {
				appTypeName = defaultModlet.ResponseApplianceTypes[i].Name;
				break;
			}
		}
		return appTypeName;
	}
	
	public String getDeviceBrandName(int channelPosition) {
		return defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceBrandName;
	}
	
	public String getDeviceModelName(int channelPosition) {
		return defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceModelName;
	}
	
	public void setModletName(String name) {
		defaultModlet.ClientModlet.Name = name;
	}
	
	public void setLocationFromPicker(ResponseLocation location) {
		newLocation = null;
		defaultModlet.ClientModlet.LocationId = location.Id;
		defaultModlet.ClientModlet.LocationName = location.Nickname;
	}
	
	public void setNewLocation(String name, int addressId) {
		// A null LocationId marks the modlet's location as new, and
		// populateUpdateModletFromDefaultModlet then sends newLocation, whose Id is null.
		newLocation = null;
		newLocation = new ResponseLocation();
		newLocation.Id = null;
		newLocation.Nickname = name;
		newLocation.AddressId = addressId;
		defaultModlet.ClientModlet.LocationName = name;
		defaultModlet.ClientModlet.LocationId = null;
	}
	
	public void setDevice(String name, String brand, String model, int channelPosition) {
		defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceName = name;
		defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceBrandName = brand;
		defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceModelName = model;
		
	}
	
	public void setDeviceTypeId(ResponseApplianceType appType, int channelPosition) {
		defaultModlet.ClientModlet.ModletChannels[channelPosition - 1].ApplianceTypeId = appType.Id;
	}
	
	private ResponseLocation resolveDefaultModletLocation(int modletLocationId) {
		ResponseLocation modletLocation = null;
		for (int i = 0; i < defaultModlet.ResponseLocations.length; i++) {
			if (defaultModlet.ResponseLocations[i].Id == modletLocationId) {
				modletLocation = defaultModlet.ResponseLocations[i];
				break;
			}
		}
		return modletLocation;
	}
	
	private MobileRegAddress resolveDefaultModletAddress(int modletAddressId) {
		MobileRegAddress modletAddress = null;
		for (int i = 0; i < defaultModlet.ResponseAddresses.length; i++) {
			if (defaultModlet.ResponseAddresses[i].AddressId == modletAddressId) {
				modletAddress = defaultModlet.ResponseAddresses[i];
				break;
			}
		}
		return modletAddress;
	}

	private void populateUpdateModletFromDefaultModlet() {
		// A new location takes precedence over a picked one, and the modlet's LocationId is copied
		// from the chosen location's Id, which is null for a new one.
		if (newLocation != null) {
			updateModlet.ResponseLocation = newLocation;
		} else {
			ResponseLocation location = resolveDefaultModletLocation(defaultModlet.ClientModlet.LocationId);
			updateModlet.ResponseLocation = location;
		}
		updateModlet.ResponseModlet.LocationId = updateModlet.ResponseLocation.Id;
		updateModlet.ResponseModlet.Name = defaultModlet.ClientModlet.Name;
		updateModlet.ResponseModlet.Id = defaultModlet.ClientModlet.Id;
		// The channel list is cleared before the copy, so repeated updates do not add the same
		// channels twice.
		updateModlet.ClientModletChannels.clear();
		for (int i = 0; i < defaultModlet.ClientModlet.ModletChannels.length; i++) {
			updateModlet.ClientModletChannels.add(defaultModlet.ClientModlet.ModletChannels[i]);
		}
	}
	
	@Override
	public int getItemViewLayoutId() {
		return R.layout.waiting_for_modlet;
	}

	@Override
	public Object doTask(Object... params) throws Exception {
		CommissioningTask task = (CommissioningTask) params[0];
		Object result;
		
		switch (task) {
			case CHECK_IF_WEB_APP_IS_REACHABLE:
				result = context.getClient().checkIfWebAppIsReachable();
				break;
			case CHECK_IF_DISC_WIFI_DEV_EXISTS:
				result = context.getClient().getDiscoveredWifiDeviceExists(macAddress);
				break;
			case ADD_DEFAULT_WIFI_MODLET:
				// The reply replaces the stored record, so later getters and setters work on it.
				defaultModlet = context.getClient().addDefaultWifiModlet(macAddress);
				result = defaultModlet;
				break;
			case UPDATE_DEFAULT_WIFI_MODLET:
				populateUpdateModletFromDefaultModlet();
				result = context.getClient().updateDefaultWifiModlet(updateModlet);
				break;
			case START_THERMOSTAT_SEARCH:
				result = context.getClient().startThermSearch(macAddress);
				break;
			case CHECK_FOR_JOINED_THERMOSTAT:
				result = context.getClient().checkForThermJoined(macAddress);
				break;
			default:
				result = null;
				break;
		}
		return result;
	}
}
