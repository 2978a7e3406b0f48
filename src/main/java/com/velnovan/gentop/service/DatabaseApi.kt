/*
 * Declares the app's backend calls as a Retrofit interface and builds the client that runs them.
 * Writes go as multipart POSTs, with each field passed in as a prebuilt RequestBody and named by
 * its @Part value. Deletes, lists and views are GETs that put one id into the path. Every method
 * returns an unexecuted Call, so nothing reaches the network until a caller runs execute() or
 * enqueue(). create() in the companion builds a Retrofit instance over the one shared
 * OkHttpClient, and Gson turns each reply body into the declared response type.
 */
package com.velnovan.gentop.service

import com.velnovan.gentop.model.GlobalResponse
import com.velnovan.gentop.model.ListAnakNakesResponse
import com.velnovan.gentop.model.ListAnakOrangtuaResponse
import com.velnovan.gentop.model.ListImunisasiResponse
import com.velnovan.gentop.model.ListNotifikasiResponse
import com.velnovan.gentop.model.ListOrangtuaResponse
import com.velnovan.gentop.model.ListPertumbuhanResponse
import com.velnovan.gentop.model.ListSkriningResponse
import com.velnovan.gentop.model.LoginResponse
import com.velnovan.gentop.model.ViewAnakResponse
import com.velnovan.gentop.model.ViewMtbsResponse
import com.velnovan.gentop.model.ViewNakesResponse
import com.velnovan.gentop.model.ViewOrangtuaResponse
import com.velnovan.gentop.model.ViewPhbsResponse
import com.velnovan.gentop.model.ViewPraResponse
import com.velnovan.gentop.model.YoutubeIdResponse

import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface DatabaseApi {

    /**
     * Sends eighteen named parts in one multipart body, written in parameter order. Each
     * RequestBody carries its own media type, so the caller decides how each value is sent.
     * Retrofit gives each part a Content-Disposition header with the annotation's name.
     */
    @Multipart
    @POST("json-insert-anak")
    fun insertAnak(
        @Part("id_nk") id_nk: RequestBody,
        @Part("id_ot") id_ot: RequestBody,
        @Part("tgl") tgl: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("tgl_lhr") tgl_lhr: RequestBody,
        @Part("sex") sex: RequestBody,
        @Part("kehamilan") kehamilan: RequestBody,
        @Part("berat") berat: RequestBody,
        @Part("panjang") panjang: RequestBody,
        @Part("kepala") kepala: RequestBody,
        @Part("puskesmas") puskesmas: RequestBody,
        @Part("ichc") ichc: RequestBody,
        @Part("ktp") ktp: RequestBody,
        @Part("kohort") kohort: RequestBody,
        @Part("dokter") dokter: RequestBody,
        @Part("nakes1") nakes1: RequestBody,
        @Part("nakes2") nakes2: RequestBody,
        @Part("kader") kader: RequestBody
    ): Call<GlobalResponse>

    /**
     * Takes the fields of insertAnak without id_nk and id_ot; the record is chosen by the id path
     * segment instead. Retrofit rejects a null id when it builds the request, so despite the
     * String? type no call goes out without one. The error is thrown from execute(), or passed to
     * onFailure for enqueue().
     */
    @Multipart
    @POST("json-update-anak/{id}")
    fun updateAnak(
        @Path("id") id: String?,
        @Part("tgl") tgl: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("tgl_lhr") tgl_lhr: RequestBody,
        @Part("sex") sex: RequestBody,
        @Part("kehamilan") kehamilan: RequestBody,
        @Part("berat") berat: RequestBody,
        @Part("panjang") panjang: RequestBody,
        @Part("kepala") kepala: RequestBody,
        @Part("puskesmas") puskesmas: RequestBody,
        @Part("ichc") ichc: RequestBody,
        @Part("ktp") ktp: RequestBody,
        @Part("kohort") kohort: RequestBody,
        @Part("dokter") dokter: RequestBody,
        @Part("nakes1") nakes1: RequestBody,
        @Part("nakes2") nakes2: RequestBody,
        @Part("kader") kader: RequestBody
    ): Call<GlobalResponse>

    /**
     * All fourteen parts are non-null, so a caller that changes only some fields must still supply
     * a body for each, including imel and pass.
     */
    @Multipart
    @POST("json-update-orangtua/{id}")
    fun updateOrangtua(
        @Path("id") id: String?,
        @Part("imel") imel: RequestBody,
        @Part("pass") pass: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("telp") telp: RequestBody,
        @Part("kota") kota: RequestBody,
        @Part("provinsi") provinsi: RequestBody,
        @Part("id_nk") id_nk: RequestBody,
        @Part("id_us") id_us: RequestBody,
        @Part("usia") usia: RequestBody,
        @Part("pekerjaan") pekerjaan: RequestBody,
        @Part("nama1") nama1: RequestBody,
        @Part("usia1") usia1: RequestBody,
        @Part("pekerjaan1") pekerjaan1: RequestBody,
        @Part("alamat") alamat: RequestBody
    ): Call<GlobalResponse>

    /**
     * Its eight parts come in a different order from updateOrangtua's, which does not matter
     * because the server reads them by name.
     */
    @Multipart
    @POST("json-update-nakes/{id}")
    fun updateNakes(
        @Path("id") id: String?,
        @Part("imel") imel: RequestBody,
        @Part("pass") pass: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("instansi") instansi: RequestBody,
        @Part("kota") kota: RequestBody,
        @Part("provinsi") provinsi: RequestBody,
        @Part("id_us") id_us: RequestBody,
        @Part("telp") telp: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-update-foto-anak/{id}")
    fun updateFotoAnak(
        @Path("id") id: String?,
        @Part image: MultipartBody.Part
    ): Call<GlobalResponse>

    /**
     * Has the same shape as updateFotoAnak; only the path prefix differs.
     */
    @Multipart
    @POST("json-update-foto-nakes/{id}")
    fun updateFotoNakes(
        @Path("id") id: String?,
        @Part image: MultipartBody.Part
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-update-foto-orangtua/{id}")
    fun updateFotoOrangtua(
        @Path("id") id: String?,
        @Part image: MultipartBody.Part
    ): Call<GlobalResponse>

    /**
     * The delete is sent as a GET, so the id in the path is its only input. Retrofit
     * percent-encodes the value, so a slash in an id stays inside one segment.
     */
    @GET("json-delete-anak/{id}")
    fun deleteAnak(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-imunisasi/{id}")
    fun deleteImunisasi(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-mtbs/{id}")
    fun deleteMtbs(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-orangtua/{id}")
    fun deleteOrangtua(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-pertumbuhan/{id}")
    fun deletePertumbuhan(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-phbs/{id}")
    fun deletePhbs(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-pra/{id}")
    fun deletePra(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    @GET("json-delete-skrining/{id}")
    fun deleteSkrining(
        @Path("id") id: String?
    ): Call<GlobalResponse>

    /**
     * Like the other child-record inserts below, it links the new row to a child only through the
     * id_an part, since the path has no id.
     */
    @Multipart
    @POST("json-insert-imunisasi")
    fun insertImunisasi(
        @Part("id_an") id_an: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("umur") umur: RequestBody,
        @Part("jumlah") jumlah: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-insert-mtbs")
    fun insertMtbs(
        @Part("id_an") id_an: RequestBody,
        @Part("ditanya") ditanya: RequestBody,
        @Part("dilihat") dilihat: RequestBody,
        @Part("didengar") didengar: RequestBody,
        @Part("diraba") diraba: RequestBody,
        @Part("pemeriksaan") pemeriksaan: RequestBody,
        @Part("pengobatan") pengobatan: RequestBody,
        @Part("konseling") konseling: RequestBody,
        @Part("dokter") dokter: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-insert-orangtua")
    fun insertOrangtua(
        @Part("id_nk") id_nk: RequestBody,
        @Part("id_us") id_us: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("imel") imel: RequestBody,
        @Part("telp") telp: RequestBody,
        @Part("kota") kota: RequestBody,
        @Part("provinsi") provinsi: RequestBody,
        @Part("pass") pass: RequestBody,
        @Part("usia") usia: RequestBody,
        @Part("pekerjaan") pekerjaan: RequestBody,
        @Part("nama1") nama1: RequestBody,
        @Part("usia1") usia1: RequestBody,
        @Part("pekerjaan1") pekerjaan1: RequestBody,
        @Part("alamat") alamat: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-insert-pertumbuhan")
    fun insertPertumbuhan(
        @Part("id_an") id_an: RequestBody,
        @Part("tgl") tgl: RequestBody,
        @Part("berat") berat: RequestBody,
        @Part("panjang") panjang: RequestBody,
        @Part("kepala") kepala: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-insert-phbs")
    fun insertPhbs(
        @Part("id_an") id_an: RequestBody,
        @Part("nakes") nakes: RequestBody,
        @Part("asi") asi: RequestBody,
        @Part("nimbang") nimbang: RequestBody,
        @Part("cuci") cuci: RequestBody,
        @Part("air") air: RequestBody,
        @Part("jamban") jamban: RequestBody,
        @Part("nyamuk") nyamuk: RequestBody,
        @Part("buah") buah: RequestBody,
        @Part("fisik") fisik: RequestBody,
        @Part("rokok") rokok: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-insert-pra")
    fun insertPra(
        @Part("id_an") id_an: RequestBody,
        @Part("asi") asi: RequestBody,
        @Part("mpasi") mpasi: RequestBody,
        @Part("bulan") bulan: RequestBody,
        @Part("jenis") jenis: RequestBody,
        @Part("bentuk") bentuk: RequestBody,
        @Part("vitamin") vitamin: RequestBody,
        @Part("nutrisi") nutrisi: RequestBody,
        @Part("bpjs") bpjs: RequestBody,
        @Part("pkh") pkh: RequestBody,
        @Part("pengasuh") pengasuh: RequestBody,
        @Part("anakke") anakke: RequestBody,
        @Part("kontakibu") kontakibu: RequestBody,
        @Part("kontakbapak") kontakbapak: RequestBody,
        @Part("kontaklain") kontaklain: RequestBody,
        @Part("rokokibu") rokokibu: RequestBody,
        @Part("rokokbapak") rokokbapak: RequestBody,
        @Part("rokoklain") rokoklain: RequestBody,
        @Part("airbersih") airbersih: RequestBody,
        @Part("jamban") jamban: RequestBody,
        @Part("sanitasi") sanitasi: RequestBody
    ): Call<GlobalResponse>

    @Multipart
    @POST("json-insert-skrining")
    fun insertSkrining(
        @Part("id_an") id_an: RequestBody,
        @Part("nama") nama: RequestBody,
        @Part("hasil") hasil: RequestBody,
        @Part("tgl") tgl: RequestBody
    ): Call<GlobalResponse>

    /**
     * Credentials go in the parts imel and pword, not under the pass name the update calls use.
     * Both logins parse into LoginResponse.
     */
    @Multipart
    @POST("json-login-nakes")
    fun loginNakes(
        @Part("imel") imel: RequestBody,
        @Part("pword") pword: RequestBody
    ): Call<LoginResponse>

    @Multipart
    @POST("json-login-orangtua")
    fun loginOrangtua(
        @Part("imel") imel: RequestBody,
        @Part("pword") pword: RequestBody
    ): Call<LoginResponse>

    /**
     * On a non-2xx reply Retrofit leaves body() null and puts the payload in errorBody(). Callers
     * of these list and view calls must therefore check isSuccessful before reading the parsed
     * type.
     */
    @GET("json-list-anak-nakes/{id}")
    fun listAnakNakes(
        @Path("id") id: String?
    ): Call<ListAnakNakesResponse>

    @GET("json-list-anak-orangtua/{id}")
    fun listAnakOrangtua(
        @Path("id") id: String?
    ): Call<ListAnakOrangtuaResponse>

    @GET("json-list-imunisasi-anak/{id}")
    fun listImunisasi(
        @Path("id") id: String?
    ): Call<ListImunisasiResponse>

    /**
     * This and its imunisasi and skrining variants all parse into ListNotifikasiResponse, so Gson
     * fills fields only where the reply's keys match that one class.
     */
    @GET("json-list-notifikasi-anak/{id}")
    fun listNotifikasi(
        @Path("id") id: String?
    ): Call<ListNotifikasiResponse>

    @GET("json-list-notifikasi-imunisasi-anak/{id}")
    fun listNotifikasiImunisasi(
        @Path("id") id: String?
    ): Call<ListNotifikasiResponse>

    @GET("json-list-notifikasi-skrining-anak/{id}")
    fun listNotifikasiSkrining(
        @Path("id") id: String?
    ): Call<ListNotifikasiResponse>

    @GET("json-list-orangtua-nakes/{id}")
    fun listOrangTua(
        @Path("id") id: String?
    ): Call<ListOrangtuaResponse>

    @GET("json-list-pertumbuhan-anak/{id}")
    fun listPertumbuhan(
        @Path("id") id: String?
    ): Call<ListPertumbuhanResponse>

    @GET("json-list-skrining-anak/{id}")
    fun listSkrining(
        @Path("id") id: String?
    ): Call<ListSkriningResponse>

    @GET("json-view-anak/{id}")
    fun viewAnak(
        @Path("id") id: String?
    ): Call<ViewAnakResponse>

    @GET("json-view-mtbs/{id}")
    fun viewMtbs(
        @Path("id") id: String?
    ): Call<ViewMtbsResponse>

    @GET("json-view-nakes/{id}")
    fun viewNakes(
        @Path("id") id: String?
    ): Call<ViewNakesResponse>

    @GET("json-view-orangtua/{id}")
    fun viewOrangtua(
        @Path("id") id: String?
    ): Call<ViewOrangtuaResponse>

    @GET("json-view-phbs/{id}")
    fun viewPhbs(
        @Path("id") id: String?
    ): Call<ViewPhbsResponse>

    @GET("json-view-pra/{id}")
    fun viewPra(
        @Path("id") id: String?
    ): Call<ViewPraResponse>

    /**
     * Takes no id or parts, so every call fetches the same URL.
     */
    @GET("json-youtube")
    fun getYoutubeIds(): Call<YoutubeIdResponse>

    /**
     * The logger and OkHttpClient are built once, when the companion is first used. Every Retrofit
     * instance from create() then reuses them, so they share one connection pool.
     */
    companion object {

        // Retrofit rejects a base URL that does not end in '/', and the relative paths above
        // resolve under this one only because they have no leading slash. The system property
        // gentop.api.url replaces it, to point the app at another server (README).
        private const val API_URL = "https://app-backend.example/"

        // Request bodies carry passwords, so only request lines and status codes are logged
        private val logging: HttpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)

        // Connecting fails after 5 s, while each read or write may wait up to 20 s for data. These
        // limits apply per operation and there is no whole-call limit, so a slow but steady reply
        // can run longer.
        private val okHttpClient = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()

        // Reads gentop.api.url on each call, so setting the property later affects only instances
        // created after that. An invalid URL, or one without a trailing slash, makes baseUrl throw
        // IllegalArgumentException here.
        fun create(): DatabaseApi {

            // Gson is the only converter, so a reply that is not valid JSON for the declared type
            // fails the call instead of giving a null body.
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .baseUrl(System.getProperty("gentop.api.url", API_URL))
                .build()

            // Retrofit checks each method's annotations lazily, so a faulty declaration shows up
            // the first time that method is called, not here.
            return retrofit.create(DatabaseApi::class.java)
        }
    }
}
