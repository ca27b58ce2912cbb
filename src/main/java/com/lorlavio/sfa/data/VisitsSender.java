/*
 * Uploads pending field data from the local database to the server in a fixed order. New
 * localizations go first, then each visit report with its answers, orders and documents, followed
 * by its unsent photos and photo deletions, and last the confirmed messages and pending
 * kilometers. Every step goes through send, post or sendPhoto, which pass the reply to check;
 * check records a refused reply in mServerError and throws, ending the run. run maps each failure
 * kind to an error code and posts one MSG_ERROR Message whose Bundle holds the visit name and
 * server error, or one MSG_OK when all steps finish. sProgress counts finished steps and feeds
 * sendProgressMessage.
 */
package com.lorlavio.sfa.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.KilometersActivity;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Order;
import com.lorlavio.sfa.datadefs.OrderLine;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.ProjectOptions;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.ResponseContainer;
import com.lorlavio.sfa.datadefs.ResponseItem;
import com.lorlavio.sfa.datadefs.SentVisitAndLoc;
import com.lorlavio.sfa.datadefs.SimpleMessage;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.order.OrderLoader;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;

/**
 * Uploads new localizations, then each finished visit (SaveVisit) with its photos (SavePhoto,
 * DeletePhotos), then message confirmations and the end-of-day kilometers. Each step is marked in
 * the database as soon as the server accepts it, so a retry resumes where the last one stopped.
 */
public class VisitsSender extends Sender implements Runnable {

    /**
     * These columns are copied from a photo row into the JSON sent with the file; row also adds
     * id_proj and id_loc.
     */
    private static final String[] PHOTO_COLS = {"id_report", "collection", "_id", "id_photo",
            "org_id", "description", "timestamp", "lat", "lon", "from_camera", "original"};
    /**
     * For deletions, only the keys that identify a photo are sent.
     */
    private static final String[] DELETED_PHOTO_COLS = {"id_report", "collection", "_id", "id_photo"};

    /**
     * Static like LogSender's counters, so a retry keeps counting from the visits already sent.
     */
    private static int sProgress;

    private final DBAdapter mDb;
    private final boolean mStartFromBeginning;
    private final Gson mGson = new Gson();
    private final OkHttpClient mClient = new OkHttpClient();

    /**
     * check sets this from a refused reply and run copies it into the error Bundle; it stays null
     * while every reply is accepted.
     */
    private ResponseItem mServerError;
    /**
     * Holds the visit being sent as {project id, localization id, visit id, pattern id}. It is
     * non-null only while that visit is in progress, so the JsonParseException handler can tell
     * whether a visit failed.
     */
    private Integer[] mVisit;
    /**
     * Holds the name of the last localization whose visit was started. It is not reset after a
     * visit is sent, so an error in a later step still carries that name.
     */
    private String mVisitName;

    /**
     * Carries an error code chosen in photoFile; run passes it unchanged as the message's obj.
     */
    private static class PhotoException extends Exception {
        final int mCode;

        PhotoException(int code) {
            mCode = code;
        }
    }

    public VisitsSender(Context ctx, Handler extHandler, DBAdapter db, boolean startFromBeginning) {
        super(ctx, extHandler);
        mDb = db;
        mStartFromBeginning = startFromBeginning;
        // Only a round started from the beginning resets the shared counter; a retry keeps
        // counting.
        if (startFromBeginning) {
            sProgress = 0;
        }
        // These timeouts apply to photo uploads through mClient; the other requests go through
        // sendToServer.
        mClient.setConnectTimeout(CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        mClient.setWriteTimeout(CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        int error;
        try {
            Localization[] newLocs = mDb.getNewLocalizations(App.getLoginUser().id);
            if (newLocs.length > 0) {
                send("SaveNewLocalizations", newLocs);
                // The localizations are marked sent only after check accepted the reply, so after
                // a failure they are still new on the next run.
                mDb.updateNewLocsSent();
                sendProgressMessage(++sProgress);
            }

            // The first attempt also retries visits that failed before; later ones skip them.
            Cursor c = mStartFromBeginning ? mDb.getVisitsToSendCursorAll() : mDb.getVisitsToSendCursorNotWrong();
            List<Integer[]> visits = new ArrayList<Integer[]>();
            // Rows are copied into a list and the cursor is closed before any network call, so no
            // cursor stays open during uploads. A null project_pattern_id stays null instead of
            // becoming 0 through getInt.
            while (c.moveToNext()) {
                int pattern = c.getColumnIndex("project_pattern_id");
                visits.add(new Integer[]{c.getInt(c.getColumnIndex("project_id")), c.getInt(c.getColumnIndex("_id")),
                        c.getInt(c.getColumnIndex("visit_id")), c.isNull(pattern) ? null : c.getInt(pattern)});
            }
            c.close();

            for (Integer[] v : visits) {
                mVisit = v;
                sendVisit(v[0], v[1], v[2], v[3]);
                // The status becomes sent only after the visit, all its photos and its deletions
                // went through. A failure part-way leaves the visit to be sent again.
                mDb.updateVisitStatus(v[0], v[1], VisitReport.STATUS_SENT, v[2]);
                // mVisit is cleared before the progress message, so a failure after this point is
                // not charged to this visit.
                mVisit = null;
                sendProgressMessage(++sProgress);
            }

            SimpleMessage[] messages = mDb.getSimpleConfirmedMessagesCursor();
            if (messages.length > 0) {
                send("SaveMessagesConfirm", messages);
                // Confirmations are marked sent only after the server accepted the batch.
                mDb.setMessageConfirmSended();
            }

            if (KilometersActivity.hasData()) {
                // Pending end-of-day kilometers go with the id of the first project that has
                // hasKilometers. The stored data and the App flag are cleared only after the post
                // succeeded.
                post(KilometersActivity.sendMethodName(), KilometersActivity.lastParamsToSend(kmProjectId(false)));
                KilometersActivity.clearLastData();
                App.setShouldSendKm(false);
            }

            Message okMsg = Message.obtain();
            okMsg.what = MSG_OK;
            mExtHandler.sendMessage(okMsg);
            // Returning here means the error message below is built only after a caught failure.
            return;
        } catch (IOException | HttpException e) {
            // Network failures leave the visit's status unchanged, so it is sent again on the next
            // attempt.
            error = CONNECTION_ERROR;
        } catch (JsonParseException e) {
            mDb.logErr("! SendVisits - " + e.getMessage());
            // A visit the server refuses is set aside, unless the server asks for a retry.
            if (mVisit != null && mServerError.code != SERVER_ERROR_CUSTOM_MSG_REPEATABLE) {
                mDb.updateVisitStatus(mVisit[0], mVisit[1], VisitReport.STATUS_PROBLEM_SENDING, mVisit[2]);
            }
            error = SERVER_ERROR;
        } catch (PhotoException e) {
            // A photo failure carries its own code from photoFile and leaves the visit unsent.
            error = e.mCode;
        } catch (Exception e) {
            // Any other exception is logged with its class name, without the package, and its
            // message, and is reported as DATA_ERROR.
            mDb.logErr("! SendVisits - " + stripPackageName(e.getClass().getName()) + " " + e.getMessage());
            error = DATA_ERROR;
        }

        Message errMsg = Message.obtain();
        errMsg.what = MSG_ERROR;
        errMsg.obj = error;
        // getData creates the Bundle when the Message has none, so keys can be added straight
        // away.
        Bundle data = errMsg.getData();
        data.putString("MSG_DATA_VISIT_ID_KEY", mVisitName);
        // The server error details are added only when check refused a reply during this run.
        if (mServerError != null) {
            data.putInt("MSG_DATA_SERVER_ERROR_CODE_KEY", mServerError.code);
            data.putString("MSG_DATA_SERVER_ERROR_MESSAGE_KEY", mServerError.text);
        }
        mExtHandler.sendMessage(errMsg);
    }

    /**
     * Start-of-day odometer reading; throws on any failure and never posts to the handler.
     */
    public void sendKMStart(float km) throws Exception {
        KilometersActivity.KilometersData data = new KilometersActivity.KilometersData();
        data.km = km;
        // The reading goes to the first project with hasKilometersStart, or to 0 when none has it.
        data.id_proj = kmProjectId(true);
        // The timestamp is in seconds since the epoch.
        data.timestamp = System.currentTimeMillis() / 1000;
        post(KilometersActivity.sendMethodName(), "user_id=" + App.getLoginUser().id + "&start=1&data=" + mGson.toJson(data));
    }

    /**
     * Returns the id of the first project, in getProjects order, whose chosen option is set, or 0
     * when none is.
     */
    private int kmProjectId(boolean start) {
        for (Project p : mDb.getProjects()) {
            if (start ? p.options.hasKilometersStart : p.options.hasKilometers) {
                return p.id;
            }
        }
        return 0;
    }

    /**
     * Builds one SentVisitAndLoc from the report and its localization, posts it as SaveVisit, then
     * uploads the unsent photos one by one and finally sends the deleted photo rows. Any failure
     * throws and stops the rest.
     */
    private void sendVisit(int proj, int loc, int visitId, Integer pattern) throws Exception {
        VisitReport r = mDb.getVisitReport(proj, loc, visitId);
        Localization l = mDb.getLocalization(proj, loc);
        mVisitName = l.name;
        sendSubprogressMessage(l.name);
        // Answers of a report to correct carry its id, those of other visits 0.
        int rid = r.need_update > 0 ? visitId : 0;

        SentVisitAndLoc v = new SentVisitAndLoc();
        v.uuid = l.uuid;
        v.id_report = visitId;
        v.session_id = App.getSessionId();
        v.user_id = App.getLoginUser().id;
        v.note = r.note;
        v.report_status = r.status;
        v.no_gps_msg = r.no_gps_msg;
        v.report_start_hour = r.start_hour;
        v.report_end_hour = r.end_hour;
        // Report dates are held in milliseconds and sent as whole seconds, e.g. 86400500 becomes
        // 86400.
        v.report_start_date = (int) (r.start_date / 1000);
        v.report_end_date = (int) (r.end_date / 1000);
        v.report_edit_date = (int) (r.edit_date / 1000);
        v.report_visit_date = (int) (r.visit_date / 1000);
        v.report_creat_date = (int) (r.creat_date / 1000);
        v.report_start_timestamp = r.start_timestamp;
        v.report_end_timestamp = r.end_timestamp;
        v.report_start_lat = r.start_lat;
        v.report_start_lon = r.start_lon;
        v.report_start_acc = r.start_acc;
        // Booleans are sent as 1 or 0.
        v.report_start_from_gps = r.start_from_gps ? 1 : 0;
        v.report_end_lat = r.end_lat;
        v.report_end_lon = r.end_lon;
        v.report_end_acc = r.end_acc;
        v.report_end_from_gps = r.end_from_gps ? 1 : 0;
        v.wz_pos_print_count = r.wz_pos_print_count;
        v.wz_gratis_print_count = r.wz_gratis_print_count;
        v.wz_pos_no_full = r.no_wz_pos_full;
        v.wz_gratis_no_full = r.no_wz_gratis_full;
        v.id_project_pattern = pattern;

        v.id_loc = loc;
        v.id_proj = proj;
        v.id_network = l.id_network;
        v.name = l.name;
        v.street = l.street;
        v.street_no = l.street_no;
        v.flat_no = l.flat_no;
        v.zipcode = l.zipcode;
        v.city = l.city;
        v.id_city = l.id_city;
        v.contact_person = l.contact_person;
        v.phone = l.phone;
        v.email = l.email;
        v.description = l.description;
        v.id_province = l.id_province;
        v.id_subprovince = l.id_subprovince;
        v.id_region = l.id_region;
        v.id_subregion = l.id_subregion;
        v.id_loc_type = l.id_localization_type;
        v.id_loc_cat = l.id_localization_category;
        v.cl_loc_no = l.client_localization_number;
        v.inv_name = l.inv_name;
        v.taxno = l.taxno;
        v.inv_street = l.inv_street;
        v.inv_street_no = l.inv_street_no;
        v.inv_flat_no = l.inv_flat_no;
        v.inv_zipcode = l.inv_zipcode;
        v.inv_city = l.inv_city;
        v.inv_city_name = l.inv_city_name;

        List<SentVisitAndLoc.SimpleAnswer> answers = new ArrayList<SentVisitAndLoc.SimpleAnswer>();
        Cursor c = mDb.getLocalizationQuestionsWithAnswers(proj, loc, true, rid);
        while (c.moveToNext()) {
            // Each row gives the question id, its type, the answer picked by answer() and the
            // previous answer text.
            answers.add(v.new SimpleAnswer(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("type")),
                    answer(c), c.getString(c.getColumnIndex("prev_answer_text"))));
        }
        c.close();
        v.loc_answers = answers.toArray(new SentVisitAndLoc.SimpleAnswer[0]);
        // The list is reused for the questionnaire answers once its contents are copied into the
        // array.
        answers.clear();
        c = mDb.getGeneralQuestionsWithAnswersAll(proj, loc, rid);
        while (c.moveToNext()) {
            answers.add(v.getSimpleAnswer(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("type")), answer(c)));
        }
        c.close();
        v.qstnr_answers = answers.toArray(new SentVisitAndLoc.SimpleAnswer[0]);

        List<SentVisitAndLoc.ItemWithQty> qty = new ArrayList<SentVisitAndLoc.ItemWithQty>();
        List<SentVisitAndLoc.ItemWithQty> avail = new ArrayList<SentVisitAndLoc.ItemWithQty>();
        // Product rows fill both qty and avail; avail grows only when the qtyId passed is the
        // product quantity id.
        v.prod_answers = itemAnswers(v, mDb.getProductQuestionsWithAnswersAll(proj, loc, rid), "product_id",
                Question.ID_QUESTION_PROD_QTY, qty, avail);
        v.products = qty.toArray(new SentVisitAndLoc.ItemWithQty[0]);
        v.products_avail = avail.toArray(new SentVisitAndLoc.ItemWithQty[0]);
        // qty is cleared before each reuse, after its contents were copied into the visit.
        qty.clear();
        v.grat_answers = itemAnswers(v, mDb.getGratisQuestionsWithAnswersAll(proj, loc, rid), "gratis_id",
                Question.ID_QUESTION_GRATIS_QTY, qty, avail);
        v.gratises = qty.toArray(new SentVisitAndLoc.ItemWithQty[0]);
        qty.clear();
        v.pos_answers = itemAnswers(v, mDb.getPosQuestionsWithAnswersAll(proj, loc, rid), "pos_id",
                Question.ID_QUESTION_POS_QTY, qty, avail);
        v.poses = qty.toArray(new SentVisitAndLoc.ItemWithQty[0]);

        Order[] orders = mDb.getVisitOrders(proj, loc);
        v.orders = new SentVisitAndLoc.SimpleOrder[orders.length];
        for (int i = 0; i < orders.length; i++) {
            Order o = orders[i];
            SentVisitAndLoc.SimpleOrder so = v.new SimpleOrder(o.orderId, o.distributorId, o.email, o.notes,
                    o.contactPerson, o.shops, o.shopEmail, o.deliveryDate);
            // Each order's totals are the sums of its lines' discounted gross and net amounts,
            // e.g. lines with brutto_discount 10.5 and 4.5 add 15 to gross_amount.
            List<OrderLine> lines = new OrderLoader(proj, loc, true).loadLines(o.orderId).getLines(true, null);
            so.fullProductItems = new SentVisitAndLoc.FullProductItem[lines.size()];
            for (int j = 0; j < lines.size(); j++) {
                so.fullProductItems[j] = v.new FullProductItem(lines.get(j));
                so.gross_amount += so.fullProductItems[j].brutto_discount;
                so.net_amount += so.fullProductItems[j].netto_discount;
            }
            v.orders[i] = so;
        }
        v.documents = mDb.getDocumentsAllExisting(proj, loc);
        v.deleted_documents = mDb.getDeletedDocumentsAllExisting(proj, loc);

        // The visit data is posted before any photo. If a photo then fails, the visit stays unsent
        // and SaveVisit is posted again when it is retried.
        send("SaveVisit", v);

        ProjectOptions options = mDb.getProject(proj).options;
        // Only the device's own photos: originals came from the server and may have no timestamp.
        c = mDb.getLocalNotSentPhotos(proj, loc, visitId);
        // try/finally closes the cursor even when a photo upload throws, which ends the visit.
        try {
            while (c.moveToNext()) {
                // This shows the photo's place in the batch, e.g. "Name (2/5)" for the second of
                // five.
                sendSubprogressMessage(l.name + " (" + (c.getPosition() + 1) + "/" + c.getCount() + ")");
                sendPhoto(c, options);
            }
        } finally {
            c.close();
        }

        c = mDb.getDeletedPhotos(proj, loc, visitId);
        List<Map<String, Object>> deleted = new ArrayList<Map<String, Object>>();
        while (c.moveToNext()) {
            deleted.add(row(c, DELETED_PHOTO_COLS));
        }
        c.close();
        // DeletePhotos is posted only when at least one deleted row exists.
        if (!deleted.isEmpty()) {
            send("DeletePhotos", deleted);
        }
    }

    /**
     * Text answers as typed, the others as their stored number.
     */
    private String answer(Cursor c) {
        String text = c.getString(c.getColumnIndex("answer_text"));
        // A null or empty answer_text falls back to answer_num read as a string, which is null
        // when that column is null too.
        return text != null && text.length() > 0 ? text : c.getString(c.getColumnIndex("answer_num"));
    }

    /**
     * Quantity (and, for products, availability) rows go to the item lists, the rest are
     * returned as answers; closes the cursor.
     */
    private SentVisitAndLoc.SimpleItemAnswer[] itemAnswers(SentVisitAndLoc v, Cursor c, String itemCol, int qtyId,
            List<SentVisitAndLoc.ItemWithQty> qty, List<SentVisitAndLoc.ItemWithQty> avail) {
        List<SentVisitAndLoc.SimpleItemAnswer> out = new ArrayList<SentVisitAndLoc.SimpleItemAnswer>();
        while (c.moveToNext()) {
            int qid = c.getInt(c.getColumnIndex("_id"));
            int iid = c.getInt(c.getColumnIndex(itemCol));
            int num = c.getInt(c.getColumnIndex("answer_num"));
            // Quantity rows of 0 or less are dropped; e.g. a quantity of 3 becomes
            // ItemWithQty(item, 3), while 0 adds nothing.
            if (qid == qtyId) {
                if (num > 0) qty.add(v.new ItemWithQty(iid, num));
            } else if (qid == Question.ID_QUESTION_PROD_AVAIL && qtyId == Question.ID_QUESTION_PROD_QTY) {
                // Availability rows keep any value, including 0.
                avail.add(v.new ItemWithQty(iid, num));
            } else {
                out.add(v.getSimpleItemAnswer(qid, iid, c.getInt(c.getColumnIndex("type")), answer(c)));
            }
        }
        c.close();
        return out.toArray(new SentVisitAndLoc.SimpleItemAnswer[0]);
    }

    private Map<String, Object> row(Cursor c, String[] cols) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // The two ids are always put first under these names, then the listed columns in order;
        // LinkedHashMap keeps that order in the JSON.
        m.put("id_proj", c.getInt(c.getColumnIndex("project_id")));
        m.put("id_loc", c.getInt(c.getColumnIndex("localization_id")));
        for (String col : cols) {
            int i = c.getColumnIndex(col);
            int type = c.getType(i);
            // Each column keeps its SQLite type: integers become long, reals become double, and
            // anything else is read with getString, which gives null for a null field.
            m.put(col, type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                    : type == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i) : c.getString(i));
        }
        return m;
    }

    private void sendPhoto(Cursor c, ProjectOptions options) throws Exception {
        // The path column gives the stored file; its name is used as the upload file name even
        // when a compressed copy is sent.
        File original = new File(c.getString(c.getColumnIndex("path")));
        File f = photoFile(original, options);
        MultipartBuilder mbuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("ph", Integer.toString(App.getLoginUser().id))
                .addFormDataPart("data", mGson.toJson(row(c, PHOTO_COLS)))
                .addFormDataPart("photo", original.getName(), RequestBody.create(MediaType.parse("image/jpeg"), f));
        if (App.getSessionId() != null) {
            mbuilder.addFormDataPart("session_id", App.getSessionId());
        }
        // Photos go as a multipart form through mClient rather than through sendToServer.
        Request request = new Request.Builder().url(mUrl + "?f=SavePhoto").post(mbuilder.build()).build();
        try {
            Response response = mClient.newCall(request).execute();
            if (!response.isSuccessful()) throw new IOException("HTTP response code: " + response.code());
            // The reply is checked like any other request, so a refusal throws JsonParseException.
            check(response.body().string());
        } finally {
            // Only a cache copy is deleted, whether or not the upload succeeded; the original file
            // is kept.
            if (f != original) f.delete();
        }
        // A photo is marked sent only after check accepted it, so a failed run resends just the
        // remaining photos.
        mDb.updatePhotoSent(c.getInt(c.getColumnIndex("project_id")), c.getInt(c.getColumnIndex("localization_id")),
                c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("timestamp")));
    }

    /**
     * Returns the file itself when photos go uncompressed, otherwise a copy in the cache folder
     * scaled to the project's photo_size and saved with its photo_quality.
     */
    private File photoFile(File f, ProjectOptions options) throws PhotoException {
        // A missing photo file fails the visit with NO_PHOTOS_ERROR before any decoding.
        if (!f.isFile()) throw new PhotoException(NO_PHOTOS_ERROR);
        if (App.getSendUncompressedPhotos()) return f;
        // A photo_size of 0 or less falls back to 1280 pixels for the longer side.
        int size = options.photo_size > 0 ? options.photo_size : 1280;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), opts);
            // The sample size is the integer ratio of the longer side to the target, e.g.
            // 4000x3000 with size 1280 gives 3. The decoder may pick a different decoded size,
            // which the scaling step below corrects.
            opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / size);
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), opts);
            if (bitmap == null) throw new PhotoException(PHOTO_COMPRESS_ERROR);
            // The scale brings the longer side down to size, e.g. a 1333x1000 bitmap gives 0.96
            // and about 1280x960. A bitmap already within size is not enlarged.
            float scale = size / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            // The copy goes into the cache folder under the original's file name.
            File out = new File(mContext.getCacheDir(), f.getName());
            OutputStream os = new FileOutputStream(out);
            // A photo_quality of 0 or less falls back to JPEG quality 80.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG,
                    options.photo_quality > 0 ? options.photo_quality : 80, os);
            os.close();
            bitmap.recycle();
            if (!ok) throw new PhotoException(PHOTO_COMPRESS_ERROR);
            return out;
        } catch (OutOfMemoryError e) {
            throw new PhotoException(PHOTO_MEMORY_ERROR);
        } catch (IOException e) {
            throw new PhotoException(PHOTO_COMPRESS_ERROR);
        }
    }

    private void send(String action, Object data) throws Exception {
        // The JSON is URL-encoded so that it stays a single form value.
        post(action, "user_id=" + App.getLoginUser().id + "&data=" + URLEncoder.encode(mGson.toJson(data), "UTF-8"));
    }

    private void post(String action, String params) throws Exception {
        if (App.getSessionId() != null) {
            params += "&session_id=" + App.getSessionId();
        }
        // The session id is appended only when one exists, and check then judges the reply.
        check(sendToServer(mUrl + "?f=" + action, params));
    }

    /**
     * Anything but a response object is a server error; an answer that is not one at all counts
     * as error code 0.
     */
    private void check(String respStr) throws JsonParseException {
        ResponseContainer resp = null;
        try {
            // A reply that is not JSON throws here and is treated like a null result.
            resp = mGson.fromJson(respStr, ResponseContainer.class);
        } catch (JsonParseException e) {
            // handled below as a bad answer
        }
        if (resp == null || resp.response == null) {
            // When the server sent an error object, its code and text are kept; otherwise an empty
            // ResponseItem is recorded.
            mServerError = resp != null && resp.error != null ? resp.error : new ResponseItem();
            // The message falls back to the raw reply when there is no error text.
            throw new JsonParseException("Serwer zwrocil error " + mServerError.code + ": "
                    + (mServerError.text != null ? mServerError.text : respStr));
        }
    }
}
