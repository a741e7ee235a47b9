/*
 * Holds the display state of one appliance entry on the dashboard: the appliance itself, a name, a
 * current and a target degree value, details of the next event, a mode, on and offline flags, and
 * a MAC address string. The constructors chain from the widest to the narrowest. The four-argument
 * form passes null degrees to the six-argument form, and the ten-argument form starts from the
 * four-argument form and then fills in the rest. equals and hashCode read the same eleven fields
 * through the getters in the same order, so items that compare equal also hash alike. The setters
 * for the numeric and boolean fields take primitives, so once a setter has run, that field can no
 * longer be null.
 */
package com.selvevo.shared.view.Dashboard.item;

import com.selvevo.shared.model.Appliance;

public class DeviceItem {

    private Appliance appliance;
    private String name;
    /**
     * Null unless it is supplied to the six- or ten-argument constructor or set through
     * setBigDegrees.
     */
    private Integer bigDegrees;
    private Integer nextEventDegrees;
    private String eventTitle;
    private String eventDescription;
    private Integer setToDegrees;
    private String mode;
    /**
     * Boxed, so it stays null when a constructor is given null; both getIsOn() and isOn() return
     * this field.
     */
    private Boolean isOn;
    private Boolean isOffline;
    /**
     * No constructor sets this field, so it stays null until setModletMacAddress is called.
     */
    private String modletMacAddress;

    /**
     * Leaves every field null; hasThermostat must not be called on such an item until setAppliance
     * has run.
     */
    public DeviceItem() {
    }

    public DeviceItem(Appliance appliance, String name, Boolean isOn, Boolean isOffline) {
        // The four-argument form has no degree readings, so both degree fields start null.
        this(appliance, name, isOn, isOffline, null, null);
    }

    public DeviceItem(Appliance appliance, String name, Boolean isOn, Boolean isOffline, Integer bigDegrees, Integer setToDegrees) {
        this.appliance = appliance;
        this.name = name;
        this.isOn = isOn;
        this.isOffline = isOffline;
        this.bigDegrees = bigDegrees;
        this.setToDegrees = setToDegrees;
    }

    public DeviceItem(Appliance appliance, String name, Integer bigDegrees, Integer setToDegrees,
                      String eventTitle, String eventDescription, Integer nextEventDegrees,
                      String mode, Boolean isOn, Boolean isOffline) {
        // Chains through the four-argument form, which sets the two degree fields to null before
        // the next two lines overwrite them; modletMacAddress is left null.
        this(appliance, name, isOn, isOffline);
        this.bigDegrees = bigDegrees;
        this.setToDegrees = setToDegrees;
        this.eventTitle = eventTitle;
        this.eventDescription = eventDescription;
        this.nextEventDegrees = nextEventDegrees;
        this.mode = mode;
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it to reject plain
     * DeviceItems makes a.equals(b) and b.equals(a) both false and keeps equality symmetric.
     */
    public boolean canEqual(Object other) {
        return other instanceof DeviceItem;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DeviceItem)) {
            return false;
        }
        DeviceItem other = (DeviceItem) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisName = getName();
        String otherName = other.getName();
        // The same null-safe test is used for each field: two nulls count as equal, and a single
        // null counts as unequal.
        if (thisName == null ? otherName != null : !thisName.equals(otherName)) {
            return false;
        }
        Integer thisBigDegrees = getBigDegrees();
        Integer otherBigDegrees = other.getBigDegrees();
        if (thisBigDegrees == null ? otherBigDegrees != null : !thisBigDegrees.equals(otherBigDegrees)) {
            return false;
        }
        Integer thisNextEventDegrees = getNextEventDegrees();
        Integer otherNextEventDegrees = other.getNextEventDegrees();
        if (thisNextEventDegrees == null ? otherNextEventDegrees != null : !thisNextEventDegrees.equals(otherNextEventDegrees)) {
            return false;
        }
        String thisEventTitle = getEventTitle();
        String otherEventTitle = other.getEventTitle();
        if (thisEventTitle == null ? otherEventTitle != null : !thisEventTitle.equals(otherEventTitle)) {
            return false;
        }
        String thisEventDescription = getEventDescription();
        String otherEventDescription = other.getEventDescription();
        if (thisEventDescription == null ? otherEventDescription != null : !thisEventDescription.equals(otherEventDescription)) {
            return false;
        }
        Integer thisSetToDegrees = getSetToDegrees();
        Integer otherSetToDegrees = other.getSetToDegrees();
        if (thisSetToDegrees == null ? otherSetToDegrees != null : !thisSetToDegrees.equals(otherSetToDegrees)) {
            return false;
        }
        String thisMode = getMode();
        String otherMode = other.getMode();
        if (thisMode == null ? otherMode != null : !thisMode.equals(otherMode)) {
            return false;
        }
        Boolean thisIsOn = getIsOn();
        Boolean otherIsOn = other.getIsOn();
        if (thisIsOn == null ? otherIsOn != null : !thisIsOn.equals(otherIsOn)) {
            return false;
        }
        Boolean thisIsOffline = getIsOffline();
        Boolean otherIsOffline = other.getIsOffline();
        if (thisIsOffline == null ? otherIsOffline != null : !thisIsOffline.equals(otherIsOffline)) {
            return false;
        }
        Appliance thisAppliance = getAppliance();
        Appliance otherAppliance = other.getAppliance();
        // The outcome here depends on how Appliance defines equals.
        if (thisAppliance == null ? otherAppliance != null : !thisAppliance.equals(otherAppliance)) {
            return false;
        }
        String thisModletMacAddress = getModletMacAddress();
        String otherModletMacAddress = other.getModletMacAddress();
        // The last field decides the result directly instead of returning false on a mismatch.
        return thisModletMacAddress == null ? otherModletMacAddress == null : thisModletMacAddress.equals(otherModletMacAddress);
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 + its hash, with null adding 0. For example, if
        // name is "a" (hash 97) and every other field is null, the result is 1*59+97 = 156 after
        // name, and then ten more multiplications by 59 follow, wrapping on int overflow. A field
        // added to equals must also be added here.
        final int prime = 59;
        int result = 1;
        String name = getName();
        result = result * prime + (name == null ? 0 : name.hashCode());
        Integer bigDegrees = getBigDegrees();
        result = result * prime + (bigDegrees == null ? 0 : bigDegrees.hashCode());
        Integer nextEventDegrees = getNextEventDegrees();
        result = result * prime + (nextEventDegrees == null ? 0 : nextEventDegrees.hashCode());
        String eventTitle = getEventTitle();
        result = result * prime + (eventTitle == null ? 0 : eventTitle.hashCode());
        String eventDescription = getEventDescription();
        result = result * prime + (eventDescription == null ? 0 : eventDescription.hashCode());
        Integer setToDegrees = getSetToDegrees();
        result = result * prime + (setToDegrees == null ? 0 : setToDegrees.hashCode());
        String mode = getMode();
        result = result * prime + (mode == null ? 0 : mode.hashCode());
        Boolean isOn = getIsOn();
        result = result * prime + (isOn == null ? 0 : isOn.hashCode());
        Boolean isOffline = getIsOffline();
        result = result * prime + (isOffline == null ? 0 : isOffline.hashCode());
        Appliance appliance = getAppliance();
        result = result * prime + (appliance == null ? 0 : appliance.hashCode());
        String modletMacAddress = getModletMacAddress();
        result = result * prime + (modletMacAddress == null ? 0 : modletMacAddress.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and the appliance prints through its own toString.
        return "DeviceItem(name=" + getName() + ", bigDegrees=" + getBigDegrees() + ", nextEventDegrees="
                + getNextEventDegrees() + ", eventTitle=" + getEventTitle() + ", eventDescription="
                + getEventDescription() + ", setToDegrees=" + getSetToDegrees() + ", mode=" + getMode() + ", isOn="
                + getIsOn() + ", isOffline=" + getIsOffline() + ", appliance=" + getAppliance() + ", modletMacAddress="
                + getModletMacAddress() + ")";
    }

    /**
     * Returns the same field as isOn(); it can be null when a constructor was given null.
     */
    public Boolean getIsOn() {
        return isOn;
    }

    public Boolean getIsOffline() {
        return isOffline;
    }

    /**
     * Boxes the primitive into the field, with the same effect as setOn.
     */
    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }

    public Appliance getAppliance() {
        return appliance;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBigDegrees() {
        return bigDegrees;
    }

    /**
     * Takes an int, so this setter cannot restore null; only the constructors can leave the field
     * empty.
     */
    public void setBigDegrees(int bigDegrees) {
        this.bigDegrees = bigDegrees;
    }

    public Integer getNextEventDegrees() {
        return nextEventDegrees;
    }

    public void setNextEventDegrees(int nextEventDegrees) {
        this.nextEventDegrees = nextEventDegrees;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public Integer getSetToDegrees() {
        return setToDegrees;
    }

    public void setSetToDegrees(int setToDegrees) {
        this.setToDegrees = setToDegrees;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public Boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    /**
     * Needs a non-null appliance and reads its thermostatId directly. For example, an id of -1
     * gives false and an id of 0 gives true.
     */
    public boolean hasThermostat() {
        return appliance.thermostatId >= 0;
    }

    public String getModletMacAddress() {
        return modletMacAddress;
    }

    public void setModletMacAddress(String modletMacAddress) {
        this.modletMacAddress = modletMacAddress;
    }

}
