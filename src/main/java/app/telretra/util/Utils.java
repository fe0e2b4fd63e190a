package app.telretra.util;

import okhttp3.MultipartBody;

public class Utils {

    /**
     * Each call gives a fresh builder preset to multipart/form-data.
     */
    public MultipartBody.Builder getMultipartBodyBuilder() {
        return new MultipartBody.Builder().setType(MultipartBody.FORM);
    }
}
