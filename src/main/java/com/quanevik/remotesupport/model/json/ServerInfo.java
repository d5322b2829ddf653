/*
 * Plain data holder describing a server: branding, disclaimer text, privacy policy URL, online
 * flag, version and an array of CUIField details, with helpers that answer presence checks and
 * turn the branding's encoded image and hex color into usable values.
 */
package com.quanevik.remotesupport.model.json;

import android.graphics.Color;
import android.util.Base64;

import com.quanevik.remotesupport.model.CUIField;

public class ServerInfo{

    public ServerBrandingInfo branding;
    public String disclaimer;
    public String privacyPolicyURL;
    public Boolean online;
    public String version;

    public static class ServerBrandingInfo {
        String name;
        String imageBase64;
        String colorHex;

        public byte[] getImageData(){
            // Null or empty text yields null without trying to decode; decode failures are logged
            // and also yield null.
            if (imageBase64==null || imageBase64.length()==0) return null;

            try{
                return Base64.decode(imageBase64, Base64.NO_WRAP);
            }catch (Throwable ex){
                ex.printStackTrace();
            }

            return null;
        }

        public boolean specifiesColor() {
            return colorHex != null;
        }

        public Integer getColor() {
            if (this.colorHex != null){
                // Color.parseColor throws IllegalArgumentException for text it cannot parse, and
                // nothing here catches it.
                return Color.parseColor(colorHex);
            }

            return null;
        }

        public String getName(){
            return name;
        }
    }

    public CUIField[] details;

    public boolean hasDisclaimer() {
        // Whitespace-only text counts as no disclaimer.
        return disclaimer!=null && disclaimer.trim().length()>0;
    }

    public boolean hasDetails() {
        return this.details!=null && details.length>0;
    }
}
