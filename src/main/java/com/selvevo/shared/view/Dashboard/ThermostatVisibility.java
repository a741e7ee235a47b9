/*
 * Decides how a thermostat widget should be displayed from four nullable inputs and keeps that
 * decision current as the inputs change. testDisplayMode is a pure decision tree in which null
 * Booleans count as false. Updater holds the inputs, and each of its setters stores a value and
 * then, once both Boolean inputs are non-null, recomputes the mode and hands it to the subclass's
 * update.
 */
package com.selvevo.shared.view.Dashboard;

import lombok.Data;

public class ThermostatVisibility {

    public static enum DisplayMode {
        HIDE_ALL(0), SHOW_NA(1), SHOW_TEMPERATURE(2), SHOW_MESSAGE(3);

        private int val;

        DisplayMode(int val) {
            this.val = val;
        }

        /**
         * Looks the constant up by its position in values(), which equals val only because the
         * constants are declared in order 0 to 3. Any int outside 0..3 gives null.
         */
        public static DisplayMode fromInt(int val){
            if (val >= 0 && val < DisplayMode.values().length) {
                return DisplayMode.values()[val];
            }
            return null;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * The checks run in a fixed order: not a modlet-BN gives HIDE_ALL, a missing or negative
     * thermostat id gives SHOW_MESSAGE, and a remote that is not ok or a null temperature gives
     * SHOW_NA. For example (true, 5, false, 21) yields SHOW_NA and (true, -1, true, 21) yields
     * SHOW_MESSAGE.
     */
    public static DisplayMode testDisplayMode(Boolean isModletBN, Integer thermostatId, Boolean remoteIsOk, Integer temperature) {
        if (isModletBN != null && isModletBN) {
            if (thermostatId != null && thermostatId >= 0) {
                if (remoteIsOk != null && remoteIsOk) {
                    if (temperature == null) {
                        return DisplayMode.SHOW_NA;
                    } else {
                        return DisplayMode.SHOW_TEMPERATURE;
                    }
                } else {
                    return DisplayMode.SHOW_NA;
                }
            } else {
                return DisplayMode.SHOW_MESSAGE;
            }
        } else {
            return DisplayMode.HIDE_ALL;
        }
    }

    /**
     * Lombok generates the getters and the remaining setters. The hand-written setters below take
     * the place of the generated ones, so each change recomputes the mode.
     */
    @Data
    public static abstract class Updater {
        private Boolean isModletBN;
        private Integer thermostatId;
        private Boolean remoteIsOk;
        private Integer temperature;
        private Integer targetTemperature;
        private DisplayMode displayMode;

        /**
         * Computes the mode on first read if no update has stored one yet, without calling update.
         */
        public DisplayMode getDisplayMode() {
            if (displayMode == null) {
                displayMode = testDisplayMode(isModletBN, thermostatId, remoteIsOk, temperature);
            }
            return displayMode;
        }

        public abstract void update(DisplayMode displayMode);

        /**
         * Only the two Booleans are required; a null thermostatId or temperature is handled by
         * testDisplayMode.
         */
        private boolean validate() {
            return isModletBN != null && remoteIsOk != null;
        }

        private void validateAndUpdate() {
            if (validate()) {
                displayMode = testDisplayMode(isModletBN, thermostatId, remoteIsOk, temperature);
                update(displayMode);
            }
        }

        /**
         * Because setAll runs here, update can be called on the subclass before the subclass's own
         * field initializers have run.
         */
        public Updater(Boolean isModletBN, Integer thermostatId, Boolean remoteIsOk, Integer temperature, Integer targetTemperature) {
            setAll(isModletBN, thermostatId, remoteIsOk, temperature, targetTemperature);
        }

        /**
         * Assigns every field before validating, so one update call covers all five changes.
         */
        public void setAll(Boolean isModletBN, Integer thermostatId, Boolean remoteIsOk, Integer temperature, Integer targetTemperature) {
            this.isModletBN = isModletBN;
            this.thermostatId = thermostatId;
            this.remoteIsOk = remoteIsOk;
            this.temperature = temperature;
            this.targetTemperature = targetTemperature;
            validateAndUpdate();
        }

        public void setIsModletBN(Boolean isModletBN) {
            this.isModletBN = isModletBN;
            validateAndUpdate();
        }

        public void setTemperature(Integer temperature) {
            this.temperature = temperature;
            validateAndUpdate();
        }

        /**
         * targetTemperature plays no part in the mode, but update is still called so the subclass
         * is notified of the change.
         */
        public void setTargetTemperature(Integer temperature) {
            this.targetTemperature = temperature;
            validateAndUpdate();
        }

        public void setRemoteIsOk(Boolean remoteIsOk) {
            this.remoteIsOk = remoteIsOk;
            validateAndUpdate();
        }

        public void setThermostatId(Integer thermostatId) {
            this.thermostatId = thermostatId;
            validateAndUpdate();
        }
    }
}
