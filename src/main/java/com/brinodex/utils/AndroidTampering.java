package com.brinodex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**AndroidTampering. generic support class*/
public class AndroidTampering {

    /**
     * Calculates the certificate hash to be used for app signing verification
     * @param  context of App
     * @return String with the Base64 SHA hash of the first signature, or empty on failure
    * **/
    public String getSignatureHash(Context context){
        String hash = "";
        try {
            // GET_SIGNATURES is deprecated from API 28 but still reports the signing certificate.
            PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(),PackageManager.GET_SIGNATURES);

            // Only the first signature is hashed. Any failure, including an empty or null array,
            // leaves the empty string.
            Signature signature = info.signatures[0];
            // The name "SHA" resolves to SHA-1, which gives a 20-byte digest.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            // Base64.DEFAULT ends the text with a line break. A reference hash must be encoded the
            // same way, or both sides trimmed, before comparing.
            hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception e) {
        }
        return hash;
    }

    /**hasInstaller. checks whether the package manager reports any installer for the app*/
    public boolean hasInstaller(Context context) {
        boolean has = false;
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer name and an empty one both count as no installer.
            has = !TextUtils.isEmpty(installer);
        } catch (Throwable e) {
        }
        return has;
    }
    /**isInstalledFromPlayStore. checks whether the installer is Google Play*/
    public boolean isInstalledFromPlayStore(Context context){
        try{
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
            String installSource = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer name returns false.
            return installSource != null && validInstallers.contains(installSource);
        }
        catch (Throwable r)
        {
            return false;
        }
    }
}
