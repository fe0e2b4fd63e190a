package app.telretra.util;

import okhttp3.MultipartBody;

public class Utils {

    /**
     * Every request to the account server is sent as multipart form data.
     */
    public MultipartBody.Builder getMultipartBodyBuilder() {
        return new MultipartBody.Builder().setType(MultipartBody.FORM);
    }
}
