/*
 * Retrofit interface: each method sends one HTTP request to a path relative to the adapter's
 * endpoint. Each method returns void, and the parsed reply or error arrives later through its
 * Callback. @Body objects are serialized as the request body, @Query arguments go into the URL,
 * and @Field arguments are form-encoded.
 */
package com.obnenor.dialock;

import com.google.gson.JsonElement;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface MyApiService {

    @GET("/api/users")
    void getUsers(@Query("user_id") String query, Callback<JsonElemResultSubGet> cb);

    @POST("/api/users")
    void postUser(@Body Subscriber2 regester, Callback<JsonElementPostUsers> cb);

    @POST("/api/update_phonebook")
    void update_phonebook(@Body ClearUpdateData phonebook, Callback<JsonElemResult> cb);

    @POST("/api/upload_phonebook")
    void upload_phonebook(@Body ClearPhoneBookToUpload phonebook, Callback<JsonElemResult> cb);

    /**
     * The same path is read with GET to list connections and written with a form-encoded POST
     * below to publish the local and global address and port.
     */
    @GET("/api/connections")
    void listConnections(Callback<List<Subscriber>> cb);

    @POST("/api/sendMessage")
    void sendPush(@Body PushCallTo pushCallTo, Callback<JsonElement> cb);

    @POST("/api/token")
    void setDeviceToken(@Body DeviceTokenToServer deviceTokenPush, Callback<JsonElement> cb);

    @FormUrlEncoded
    @POST("/api/connections")
    void postMyAddress(@Field("phone") String phone,
                       @Field("local_ip") String local_ip,
                       @Field("local_port") int local_port,
                       @Field("global_ip") String global_ip,
                       @Field("global_port") int global_port, Callback<JsonElement> cb);

    @POST("/api/summonProxy")
    void summonProxy(@Body UdpClientProxy summonProxy, Callback<JsonElemSummonResponse> cb);

    @POST("/api/expelProxy")
    void expelProxy(@Body UdpClientProxy expellProxy, Callback<JsonElement> cb);

    @POST("/api/sendSMS")
    void sendSms(@Body SendSmsClass sms, Callback<JsonResult> cb);

    @POST("/api/verifySMSCode")
    void verifySmsCode(@Body VerifiSmsClass verifiSmsClass, Callback<JsonResult> cb);

    /**
     * Used after a new-message push to fetch the messages waiting for this phone number.
     */
    @GET("/api/offlineMessages")
    void getOfflineMessagesUsers(@Query("phone") String phone, Callback<HttpMessCallBack> cb);

}
