/*
 * Turns a pipe-separated license string into shared state and answers permission checks from it.
 * useLicense must succeed first: it runs each segment through LicenseRsaDecryptor.decryptString
 * and Gson to fill the license model, the web API auth model and a region-keyed map of auth
 * models. The static checks all read the one eagerly created instance.
 */
package com.evvelix.mlbluetoothsdk.license;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidLicenseException;
import com.evvelix.mlbluetoothsdk.utility.EpochDateDeserializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseManager {

    // Volatile keeps the variable from being cached by threads
    // Ensures all thread have access to the same version
    private volatile static LicenseManager instance = new LicenseManager();
    private LicenseModel license;
    private ApiAuthModel webApiLicense;
    private Map<MLRegion, ApiAuthModel> regionModels;

    public boolean isValid = false;

    /**
     * Throws if instance is already set; the static initializer runs this before assigning the
     * field, so only that first construction passes.
     */
    private LicenseManager() {
        // Block if object exists
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Segment 0 is the license, segment 1 the web API auth, and segments 2 onward are per-region
     * auth; for example "A|B|C|D" gives two region entries. Any exception, including fewer than
     * two segments or a null argument, is rethrown as MLInvalidLicenseException.
     */
    public void useLicense(String license) throws MLInvalidLicenseException {
        try {
            String[] parts = license.split("\\|");

            String licenseString = LicenseRsaDecryptor.decryptString(parts[0]);
            String webApiLicenseString = LicenseRsaDecryptor.decryptString(parts[1]);

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Date fields such as Exp are read through EpochDateDeserializer.
            gsonBuilder.registerTypeAdapter(Date.class, new EpochDateDeserializer());
            Gson licenseParser = gsonBuilder.create();

            this.license = licenseParser.fromJson(licenseString, LicenseModel.class);

            // Replaced on each call; LinkedHashMap keeps segment order, and a later segment with
            // the same region overwrites the earlier one.
            this.regionModels = new LinkedHashMap<MLRegion, ApiAuthModel>();
            for(int i = 2; i < parts.length; i++) {
                String part = parts[i];
                ApiAuthModel model =
                        licenseParser.fromJson(LicenseRsaDecryptor.decryptString(part), ApiAuthModel.class);

                if (model.R == null) {
                    model.R = MLRegion.NorthAmerica.getValue();
                }

                MLRegion region_enum = MLRegion.fromString(model.R);
                if (region_enum == null) {
                    throw new MLInvalidLicenseException();
                }
                this.regionModels.put(region_enum, model);
            }

            this.webApiLicense = licenseParser.fromJson(webApiLicenseString, ApiAuthModel.class);

            // Set only after every segment parses; on failure, license or regionModels may already
            // be replaced while isValid keeps its old value.
            isValid = true;
            Log.d("MLSDK", "License Valid - Expires " + this.license.getExpireDate().toString());
        } catch (Exception ex) {
            throw new MLInvalidLicenseException();
        }
    }

    // Public Methods
    public static boolean isLicenseExpired() {
        LicenseManager instance = getInstance();
        // An expiry equal to the current instant counts as not expired; without a prior successful
        // useLicense, license is null and this throws.
        return instance.license.getExpireDate().before(new Date());
    }

    public static boolean isCommandAllowed(CommandType commandType) {
        LicenseManager instance = getInstance();
        ArrayList<Integer> permittedCommands = instance.license.getCommands();
        return permittedCommands.contains(commandType.getValue());
    }

    public static boolean canRetrieveLocation() {
        LicenseManager instance = getInstance();
        ArrayList<Integer> permittedCommands = instance.license.getCommands();
        // Inverse of isCommandAllowed: location is allowed unless DisableGPS's code appears in the
        // command list.
        return !permittedCommands.contains(CommandType.DisableGPS.getValue());
    }

    public static boolean isSettingAllowed(SettingType settingType) {
        LicenseManager instance = getInstance();
        ArrayList<Integer> permittedSettings = instance.license.getSettings();
        return permittedSettings.contains(settingType.getValue());
    }

    public static ApiAuthModel getWebApiLicense() {
        LicenseManager instance = getInstance();
        return instance.webApiLicense;
    }

    public static Map<MLRegion, ApiAuthModel> getApiAuthModels() {
        LicenseManager instance = getInstance();
        // Returns the stored map itself, so caller changes affect isPermittedInSelectedRegion.
        return instance.regionModels;
    }

    public static Boolean isPermittedInSelectedRegion(MLProduct product) {
        LicenseManager instance = getInstance();
        // True only if some region segment named the product's region.
        return instance.regionModels.keySet().contains(product.region);
    }

}
