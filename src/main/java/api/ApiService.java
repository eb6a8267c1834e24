package api;

import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.Model.ServerInfo;
import com.bradania.android.sdk.Public.Model.UserLocation;
import com.bradania.android.sdk.Public.Model.UserObjectWrapper;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The SDK's HTTP calls: config and server lists, log uploads, plain pages. */
public interface ApiService {
    @GET
    Call<List<ServerInfo>> getServerList(@Url String url);

    @GET
    Call<Config> getConfig(@Url String url);

    @GET("userLocation")
    Call<UserLocation> getUserLocation();

    @POST
    Call<ResponseBody> postLog(@Url String url, @Body RequestBody body);

    @POST
    Call<ResponseBody> postLogC(@Url String url, @Body RequestBody body);

    @POST
    Call<ResponseBody> postToUrl(@Url String url, @Body RequestBody body);

    @POST
    Call<List<Server>> postRequest(@Url String url, @Body UserObjectWrapper user);

    @GET
    Call<String> fetchUrl(@Url String url);
}
