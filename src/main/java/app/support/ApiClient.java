/*
 * Builds the JSON request for the forgot-password one-time-code endpoint and exposes a Retrofit
 * client for it. EmailModel gathers the stored security email and verification code from
 * Preferences, app strings, the package name and a fingerprint of the app's signing certificates.
 * Gson writes each field under its @SerializedName. Preferences.init must have run before an
 * EmailModel is built.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.mitavel.callrecorder.R;

import hash.HashUtils;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ApiClient {

    public static class EmailModel {
        @SerializedName("email")
        public final String email;
        @SerializedName("app_name")
        public final String appName;
        @SerializedName("action")
        public final String action;
        @SerializedName("content")
        public final String content;
        @SerializedName("pack_name")
        public final String packageName;
        @SerializedName("sha")
        public final String sha;

        public EmailModel(@NonNull Context context) {
            this.email = Preferences.getString("security_email", null);
            this.appName = context.getString(R.string.app_name);
            this.action = context.getString(R.string.reset_password);
            this.content = context.getString(R.string.reset_password_mail_content, Preferences.getString("verification_code", null));

            // packageName is assigned before sha because computeSha reads this field.
            this.packageName = context.getPackageName();
            this.sha = computeSha(context.getPackageManager());
        }
        /**
         * Each certificate is hashed with HashUtils.digest and written as two-digit lowercase hex
         * bytes joined by colons; certificates follow one another with no separator. Example:
         * bytes 0x0A and -1 become 0a:ff, since & 0xFF turns -1 into 255. On any error the text
         * built so far, possibly empty, is returned.
         */
        public final String computeSha(PackageManager packageManager) {
            StringBuilder sha = new StringBuilder();
            try {
                @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                for (Signature signature : packageInfo.signatures) {
                    byte[] sigBytes = signature.toByteArray();

                    byte[] rawSHA = HashUtils.digest(sigBytes);
                    for (int i = 0; i < rawSHA.length; i++) {
                        String hex = Integer.toHexString(rawSHA[i] & 0xFF);
                        // toHexString drops leading zeros, so a single digit is padded to keep two
                        // characters per byte.
                        if (hex.length() == 1) {
                            sha.append('0');
                        }
                        sha.append(hex);

                        if (i != rawSHA.length - 1) {
                            sha.append(":");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sha.toString();
        }

        @NonNull
        @Override
        public String toString() {
            return "EmailModel{" +
                    "email='" + email + '\'' +
                    ", appName='" + appName + '\'' +
                    ", action='" + action + '\'' +
                    ", content='" + content + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", sha='" + sha + '\'' +
                    '}';
        }
    }

    public interface ForgotPasswordApi {
        /**
         * Call<Void> discards any response body, so success is judged from the HTTP status alone.
         */
        @POST("forgot/otp")
        Call<Void> sendOtp(@Body EmailModel emailModel);
    }

    public static Retrofit retrofit;

    /**
     * The Retrofit instance is built once and reused, while a new service proxy is created on
     * every call.
     */
    public static ForgotPasswordApi service() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://manage.example/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit.create(ForgotPasswordApi.class);
    }
}
