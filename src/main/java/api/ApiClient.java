package api;

import java.util.concurrent.TimeUnit;

import app.config.AppConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The SDK's one HTTP client: OkHttp for plain requests, and the Retrofit ApiService (as api and
 * service) on top of it. Calls name full URLs; the relative ones go to the server setting.
 */
public final class ApiClient {
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static volatile ApiClient instance;

    public final OkHttpClient httpClient;
    public final ApiService api;
    public final ApiService service;

    private ApiClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        api = new Retrofit.Builder()
                .baseUrl(AppConfig.serverRoot != null ? AppConfig.serverRoot : "http://localhost/")
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        service = api;
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }
}
