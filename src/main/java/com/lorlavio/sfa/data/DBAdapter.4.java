package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.BasicEntity;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.datadefs.QuestionInitialAnswer;
import com.lorlavio.sfa.datadefs.QuestionOption;
import com.lorlavio.sfa.datadefs.SimpleMessage;
import java.util.UUID;

/**
 * Data access layer over one SQLite database; each sync insert method wraps its work in a
 * transaction and rolls it back by ending without marking success when a constraint error is
 * caught.
 */
public class DBAdapter {
    private SQLiteDatabase mDb;
    /**
     * When true, the sync upserts skip the existence lookup and always insert, so a row already
     * present makes insertOrThrow raise a constraint error.
     */
    private boolean mFirstSynchronization = false;
    private Resources mRes;

//<editor-fold defaultstate="collapsed" desc="questions">
    public void insertQuestion(int projectId, Question question) throws Exception {
        // A question flagged as not existing is deleted rather than written; its options in
        // question_options_tab are left as they are.
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            if (!question.exists) {
                mDb.delete("questions_tab", "_id=" + question.id + " AND project_id=" + projectId, null);
            } else {
                cv.clear();
                cv.put("project_id", projectId);
                cv.put("_id", question.id);
                cv.put("name", question.name);
                cv.put("client_id", question.id_client);
                cv.put("id_report", question.id_report);
                if (question.id_question_top != null) {
                    cv.put("top_question_id", question.id_question_top);
                } else {
                    cv.putNull("top_question_id");
                }
                if (question.id_answer_top != null) {
                    cv.put("top_answer_id", question.id_answer_top);
                } else {
                    cv.putNull("top_answer_id");
                }
                cv.put("type", question.type);
                cv.put("question_for", question.question_for);
                cv.put("min", question.min);
                cv.put("max", question.max);
                cv.put("min_length", question.min_length);
                cv.put("max_length", question.max_length);
                // types 1 and 4 store a numeric default, type 3 stores both numeric and text
                if (question.type == 1 || question.type == 4) {
                    // A null default becomes 0 for types 1 and 4; any non-numeric text throws
                    // NumberFormatException, which rolls back the transaction and is rethrown.
                    cv.put("default_value_num", Integer.parseInt(question.default_value == null ? "0" : question.default_value));
                } else if (question.type == 3) {
                    // For type 3 a null default becomes -1 in the numeric column while the text
                    // column stores null; a non-numeric default still throws here.
                    cv.put("default_value_num", Integer.parseInt(question.default_value == null ? "-1" : question.default_value));
                    cv.put("default_value_text", question.default_value);
                } else {
                    cv.put("default_value_text", question.default_value);
                }
                cv.put("marked", question.marked);
                cv.put("required", question.required);
                cv.put("copy_answer", question.copy_answer);
                cv.put("read_only", question.read_only);
                cv.put("id_group", question.id_group);
                cv.put("name_group", question.name_group);
                cv.put("scanner", question.scanner);
                cv.put("print", question.print);

                // The existence check matches on project, id and report, while the delete branch
                // above matches only on project and id.
                if (!mFirstSynchronization && questionExists(projectId, question.id, question.id_report)) {
                    mDb.update("questions_tab", cv, "project_id=" + projectId + " AND _id=" + question.id + " AND id_report=" + question.id_report, null);
                } else {
                    // my_rowid is set only on insert, so an update keeps the stored value.
                    cv.put("my_rowid", 1);
                    mDb.insertOrThrow("questions_tab", null, cv);
                }

                if (question.values != null && question.values.length > 0) {
                    // Options are replaced only when the list is non-empty; an empty or null list
                    // keeps whatever options were stored before.
                    insertQuestionOptions(projectId, question.id, question.values);
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., Question project_id " + projectId + ", id " + question.id);
            throw e;
        } catch (NumberFormatException e) {
            mDb.endTransaction();
            logErr("! Sync, Question, zła wartość numeryczna pola default_value. project_id " + projectId + ", id " + question.id);
            throw e;
        }
    }

    /**
     * Replaces all options of one question: existing rows are deleted first, then every given
     * option is inserted. When called from insertQuestion this runs as a nested transaction inside
     * that one.
     */
    public void insertQuestionOptions(int projectId, int questionId, QuestionOption[] questionPredefinedValues) throws Exception {
        int cnt = questionPredefinedValues.length;
        QuestionOption qpv = null;
        // qpv stays null until the first element is read; the catch below reads qpv.id, so a
        // failure before then would raise a NullPointerException instead of logging.
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            mDb.delete("question_options_tab", "question_id=" + questionId + " AND project_id=" + projectId, null);
            for (int index = 0; index < cnt; index++) {
                qpv = questionPredefinedValues[index];
                cv.clear();
                cv.put("project_id", projectId);
                cv.put("question_id", questionId);
                cv.put("_id", qpv.id);
                cv.put("name", qpv.name);

                mDb.insertOrThrow("question_options_tab", null, cv);
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., QuestionOptions project_id " + projectId + ", questionId " + questionId + ", id " + qpv.id);
            throw e;
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="networks">
    public void insertNetworks(int projectId, BasicEntity[] networks) throws Exception {
        int cnt = networks.length;
        BasicEntity network = null;
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            // wstaw pustą definicję sieci z indexem "0"
            if (!networkExists(projectId, 0)) {
                cv.clear();
                cv.put("_id", 0);
                cv.put("project_id", projectId);
                cv.put("name", mRes.getString(R.string.select2));
                mDb.insertOrThrow("networks_tab", null, cv);
            }

            for (int index = 0; index < cnt; index++) {
                network = networks[index];
                if (!network.exists) {
                    // wycofaj sieci, które nie powinny być widoczne
                    setNetworkZeroInLocalization(projectId, network.id);
                    mDb.delete("networks_tab", "_id=" + network.id + " AND project_id=" + projectId, null);
                } else {
                    cv.clear();
                    cv.put("project_id", projectId);
                    cv.put("_id", network.id);
                    cv.put("name", network.name);

                    if (!mFirstSynchronization && networkExists(projectId, network.id)) {
                        mDb.update("networks_tab", cv, "project_id=" + projectId + " AND _id=" + network.id, null);
                    } else {
                        mDb.insertOrThrow("networks_tab", null, cv);
                    }
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., Network project_id " + projectId + ", id " + network.id);
            throw e;
        }
    }

    /**
     * Unlike most queries here, the values are passed as bound arguments; the method returns true
     * when at least one row matches.
     */
    public boolean networkExists(Integer projectId, Integer networkId) {
        Cursor c = mDb.query(true, "networks_tab", new String[]{"_id"}, "project_id=? "
                        + " AND _id=?"
                , new String[]{projectId.toString(), networkId.toString()}, null, null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt != 0;
    }

    public Cursor getNetworksCursor(int projectId) {
        return mDb.query("networks_tab", null, "project_id=" + projectId, null, null, null, null);
    }

    /**
     * Reassigns every localization of the project that uses the given network to network 0.
     */
    public void setNetworkZeroInLocalization(int projectId, int networkId) {
        ContentValues cv = new ContentValues();
        cv.put("id_network", 0);

        mDb.update("localizations_tab", cv, "project_id=" + projectId
                + " AND id_network=" + networkId, null);
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="locations">
    public boolean localizationExists(int projectId, int localizationId) {
        Cursor c = mDb.query(true, "localizations_tab", new String[]{"_id"}, "project_id=" + projectId + " AND _id=" + localizationId, null, null, null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt != 0;
    }

    public Cursor getMessagesCursor() {
        return mDb.query("user_messages_tab", null, "um_shown = ?", new String[]{"0"}, null, null, "um_date_to DESC");
    }

    public Cursor getNotConfirmedMessagesCursor() {
        return mDb.query("user_messages_tab", null, "um_confirm = ?", new String[]{"0"}, null, null, "um_date_to DESC");
    }
    /**
     * The array is sized from the cursor count, so every slot is filled and an empty result yields
     * an empty array.
     */
    public SimpleMessage[] getSimpleConfirmedMessagesCursor() {
        Cursor cursor = mDb.query("user_messages_tab", null, "um_confirm = ?", new String[]{"1"}, null, null, "um_date_to DESC");
        SimpleMessage[] output = new SimpleMessage[cursor.getCount()];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                String confirmDate  =cursor.getString(cursor.getColumnIndex("um_confirm_date"));
                int messageTargetId = cursor.getInt(cursor.getColumnIndex("id_messenger_target"));
                SimpleMessage simpleMessage = new SimpleMessage();
                simpleMessage.id_messenger_targets=messageTargetId;
                simpleMessage.confirm_date = confirmDate;
                output[i]=simpleMessage;
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return output;
    }

    public Cursor getAllMessagesCursor() {
        return mDb.query("user_messages_tab", null, null, null, null, null, "um_date_to DESC");
    }

    /**
     * Returns the lowest id to base a new local localization on: the smallest of the table minimum
     * and the stored App minimum, capped at 0. Example: table minimum 15 and App minimum -3 give
     * -3; both positive gives 0.
     */
    public int getMinimalLocalizationId() {
        Cursor c = mDb.query("localizations_tab", new String[]{"_id"}, null, null, null, null, "_id");
        int rc = 0;
        if (c.moveToFirst()) {
            rc = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        rc = Math.min(rc, App.getMinimalLocalizationId());
        // Positive ids come from the server, so local ids are kept at or below zero.
        rc = rc > 0 ? 0 : rc;
        return rc;
    }

    public int getDistinctLocalizationsCount(){
        Cursor c = mDb.query("localizations_tab", new String[]{"COUNT(DISTINCT _id)"}, null, null, null, null, null);
        int rc = 0;
        if(c.moveToFirst()){
            rc = c.getInt(0);
        }
        c.close();
        return rc;
    }

    /**
     * Sync upsert of localizations; a withdrawn localization is deleted and a kept one has its
     * rules rebuilt from the sync data.
     */
    public void insertLocalizations(int projectId, int clientId, Localization[] localizations) throws Exception {
        int cnt = localizations.length;
        Localization localization = null;
        try {
            ContentValues cv8 = new ContentValues();
            mDb.beginTransaction();

            for (int index = 0; index < cnt; index++) {
                localization = localizations[index];
                // The rules of a deleted localization are not removed here.
                if (!localization.exists) {
                    // wycofaj lokalizacje, które nie powinny być widoczne
                    mDb.delete("localizations_tab", "_id=" + localization.id + " AND project_id=" + projectId, null);
                } else {
                    // The plain Exception thrown for a missing name or zero city is not caught
                    // below, so the transaction is left open on that path.
                    if (localization.name == null || localization.name.length() == 0) {
                        throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Nazwa = null lub pusta!");
                    }
                    if (localization.id_city == 0) {
                        throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Miasto = 0!");
                    }

                    cv8.clear();
                    cv8.put("project_id", projectId);
                    cv8.put("_id", localization.id);
                    cv8.put("client_id", clientId);
                    cv8.put("name", localization.name);
                    cv8.put("city_id", localization.id_city);
                    cv8.put("street", localization.street);
                    cv8.put("street_no", localization.street_no);
                    cv8.put("flat_no", localization.flat_no);
                    cv8.put("description", localization.description);
                    cv8.put("zipcode", localization.zipcode);
                    cv8.put("taxno", localization.taxno);
                    cv8.put("phone", localization.phone);
                    cv8.put("contact_person", localization.contact_person);
                    cv8.put("email", localization.email);
                    cv8.put("id_network", localization.id_network);
                    cv8.put("id_localization_category", localization.id_localization_category);
                    cv8.put("id_localization_type", localization.id_localization_type);
                    cv8.put("client_localization_number", localization.client_localization_number);
                    cv8.put("id_province", localization.id_province);
                    cv8.put("id_subprovince", localization.id_subprovince);
                    cv8.put("id_region", localization.id_region);
                    cv8.put("id_subregion", localization.id_subregion);
                    cv8.put("inv_name", localization.inv_name);
                    cv8.put("inv_street", localization.inv_street);
                    cv8.put("inv_street_no", localization.inv_street_no);
                    cv8.put("inv_flat_no", localization.inv_flat_no);
                    cv8.put("inv_zipcode", localization.inv_zipcode);
                    cv8.put("inv_city", localization.inv_city);
                    cv8.put("note", localization.note);
                    cv8.put("street_search", simplyfyString(localization.street));
                    cv8.put("name_search", simplyfyString(localization.name));
                    cv8.put("out_of_plan", localization.out_of_plan);
                    cv8.put("delayed_payments", localization.delayed_payments);
                    cv8.put("history_synced", localization.history_synced);
                    cv8.put("l_lat", localization.l_lat);
                    cv8.put("l_lng", localization.l_lng);

                    if (!mFirstSynchronization && localizationExists(projectId, localization.id)) {
                        mDb.update("localizations_tab", cv8, "project_id=" + projectId + " AND _id=" + localization.id, null);
                    } else {
                        mDb.insertOrThrow("localizations_tab", null, cv8);
                    }

                    // Existing rules are always deleted, so a null rule list leaves the
                    // localization with no rules.
                    deleteLocalizationRules(projectId, localization.id);
                    if (localization.listing_rules != null) {
                        for (LocalizationRule localizationRules : localization.listing_rules) {
                            // The rules take their localization id from the parent, overwriting
                            // any value they arrived with.
                            localizationRules.id_localization = localization.id;
                        }
                        insertLocalizationRules(projectId, localization.listing_rules);
                    }
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., Lokalizacja project_id " + projectId + ", id " + localization.id);
            throw e;
        }
    }

    /**
     * Creates or updates a localization from the device and returns its id. An id of 0 means new:
     * it gets the next id below the current minimum.
     */
    public int createUpdateLocalization(int projectId, int clientId, Localization localization) throws Exception {
        try {
            ContentValues cv8 = new ContentValues();
            mDb.beginTransaction();

            if (localization.id == 0) {
                // Example: with a minimum of -4 the new id is -5, and App then stores -5 so the
                // next new localization gets -6.
                localization.id = getMinimalLocalizationId() - 1;
                if (App.getMinimalLocalizationId() > localization.id) {
                    App.setMinimalLocalizationId(localization.id);
                }
            }
            // As with sync, these plain Exceptions are not caught and leave the transaction open.
            if (localization.name == null || localization.name.length() == 0) {
                throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Nazwa = null lub pusta!");
            }
            if (localization.id_city == 0) {
                throw new Exception("! Sync SQLiteConstraintExc., Lokalizacja project_id=" + projectId + " id=" + localization.id + " Miasto = 0!");
            }

            cv8.clear();
            cv8.put("project_id", projectId);
            cv8.put("_id", localization.id);
            cv8.put("client_id", clientId);
            cv8.put("name", localization.name);
            cv8.put("name_search", simplyfyString(localization.name));
            cv8.put("city_id", localization.id_city);
            cv8.put("street", localization.street);
            cv8.put("street_search", simplyfyString(localization.street));
            cv8.put("street_no", localization.street_no);
            cv8.put("description", localization.description);
            cv8.put("flat_no", localization.flat_no);
            cv8.put("zipcode", localization.zipcode);
            cv8.put("taxno", localization.taxno);
            cv8.put("phone", localization.phone);
            cv8.put("contact_person", localization.contact_person);
            cv8.put("email", localization.email);
            cv8.put("id_network", localization.id_network);
            cv8.put("id_localization_category", localization.id_localization_category);
            cv8.put("id_localization_type", localization.id_localization_type);
            cv8.put("client_localization_number", localization.client_localization_number);
            cv8.put("id_province", localization.id_province);
            cv8.put("id_subprovince", localization.id_subprovince);
            cv8.put("id_region", localization.id_region);
            cv8.put("id_subregion", localization.id_subregion);
            cv8.put("inv_name", localization.inv_name);
            cv8.put("inv_street", localization.inv_street);
            cv8.put("inv_street_no", localization.inv_street_no);
            cv8.put("inv_flat_no", localization.inv_flat_no);
            cv8.put("inv_zipcode", localization.inv_zipcode);
            cv8.put("inv_city", localization.inv_city);
            cv8.put("note", localization.note);
            cv8.put("history_synced", localization.history_synced ? 1 : 0);
            cv8.put("l_lat", localization.l_lat);
            cv8.put("l_lng", localization.l_lng);

            // uuid and the project default for delayed payments are set only on insert; an update
            // keeps the stored uuid.
            if (!localizationExists(projectId, localization.id)) {
                cv8.put("uuid", UUID.randomUUID().toString());
                cv8.put("delayed_payments", getProject(projectId).options.delayedPayments ? 1 : 0);
                mDb.insertOrThrow("localizations_tab", null, cv8);
            } else {
                cv8.put("delayed_payments", localization.delayed_payments);
                mDb.update("localizations_tab", cv8, "project_id=" + projectId + " AND _id=" + localization.id, null);
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            return localization.id;
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Tworzenie lokalizacji (insert/update), Lokalizacja project_id " + projectId + ", id " + localization.id);
            throw e;
        }
    }

    /**
     * Updates only the editable address and contact fields; search columns, region, type and
     * coordinates keep their stored values, so name_search and street_search are not recomputed.
     */
    public int updateLocalization(int projectId, Localization localization) throws Exception {
        try {
            ContentValues cv9 = new ContentValues();
            mDb.beginTransaction();

            cv9.clear();
            cv9.put("name", localization.name);
            cv9.put("city_id", localization.id_city);
            cv9.put("street", localization.street);
            cv9.put("street_no", localization.street_no);
            cv9.put("description", localization.description);
            cv9.put("flat_no", localization.flat_no);
            cv9.put("zipcode", localization.zipcode);
            cv9.put("taxno", localization.taxno);
            cv9.put("phone", localization.phone);
            cv9.put("contact_person", localization.contact_person);
            cv9.put("email", localization.email);
            cv9.put("id_network", localization.id_network);
            cv9.put("id_localization_category", localization.id_localization_category);
            cv9.put("id_province", localization.id_province);
            cv9.put("id_subprovince", localization.id_subprovince);
            cv9.put("inv_name", localization.inv_name);
            cv9.put("inv_street", localization.inv_street);
            cv9.put("inv_street_no", localization.inv_street_no);
            cv9.put("inv_flat_no", localization.inv_flat_no);
            cv9.put("inv_zipcode", localization.inv_zipcode);
            cv9.put("inv_city", localization.inv_city);
            cv9.put("note", localization.note);

            mDb.update("localizations_tab", cv9, "project_id=" + projectId + " AND _id=" + localization.id, null);

            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            return localization.id;
        } catch (SQLiteConstraintException e) {
            mDb.endTransaction();
            logErr("! Modyfikacja lokalizacji, Lokalizacja project_id " + projectId + ", id " + localization.id);
            throw e;
        }
    }
    public void setNewLocalizationUsed(Integer id_localization, boolean newLocalizationUsed) {
        ContentValues cv = new ContentValues();
        cv.put("new_loc_used", newLocalizationUsed);
        // Matches on _id only, so every project's row with this id is changed.
        mDb.update("localizations_tab", cv, "_id = ?", new String[]{id_localization.toString()});
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="questionAnswers">
    public void deleteQuestionAnswers(int projectId) {
        mDb.delete("question_initial_answers_tab", "project_id=" + projectId, null);
    }

    public boolean questionAnswerExists(int projectId, int questionId, int localizationId) {
        Cursor c = mDb.query(true, "question_initial_answers_tab", new String[]{"localization_id"}, "project_id=" + projectId + " AND question_id=" + questionId + " AND localization_id=" + localizationId, null, null, null, null, null);
        int cnt = c.getCount();
        c.close();
        return cnt != 0;
    }

    /**
     * Upserts initial answers; the value column chosen depends on the stored question type, so the
     * questions must be synced first.
     */
    public void insertQuestionAnswers(int projectId, QuestionInitialAnswer[] questionInitialAnswers) throws Exception {
        int cnt = questionInitialAnswers.length;
        QuestionInitialAnswer qia = null;
        try {
            ContentValues cv = new ContentValues();
            mDb.beginTransaction();

            for (int index = 0; index < cnt; index++) {
                qia = questionInitialAnswers[index];
                if (!qia.exists) {
                    mDb.delete(
                            "question_initial_answers_tab",
                            "question_id=" + qia.id_question + " AND project_id=" + projectId + " AND localization_id=" + qia.id_localization, null
                    );
                } else {
                    cv.clear();
                    cv.put("project_id", projectId);
                    cv.put("question_id", qia.id_question);
                    cv.put("localization_id", qia.id_localization);
                    int type = getQuestionType(projectId, qia.id_question);
                    if (type == 1 || type == 4) {
                        // For types 1 and 4 a null answer becomes 0; any other non-numeric text
                        // throws NumberFormatException, which is not a SQLException and so is not
                        // caught below.
                        cv.put("answer_num", Integer.parseInt(qia.answer == null ? "0" : qia.answer));
                    } else if (type == 3 && qia.answer != null) {
                        // For type 3 an unparsable answer is stored as 0 instead of failing, and a
                        // null answer falls through to the text column.
                        int x;
                        try {
                            x = Integer.parseInt(qia.answer);
                        } catch (NumberFormatException e) {
                            x = 0;
                        }
                        cv.put("answer_num", x);
                    } else {
                        cv.put("answer_text", qia.answer);
                    }

                    if (!mFirstSynchronization && questionAnswerExists(projectId, qia.id_question, qia.id_localization)) {
                        mDb.update("question_initial_answers_tab", cv, "project_id=" + projectId + " AND question_id=" + qia.id_question + " AND localization_id=" + qia.id_localization, null);
                    } else {
                        mDb.insertOrThrow("question_initial_answers_tab", null, cv);
                    }
                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (SQLException e) {
            mDb.endTransaction();
            logErr("! Sync SQLiteConstraintExc., QuestionAnswer project_id " + projectId + ", question_id " + qia.id_question + ", localization_id " + qia.id_localization);
            throw e;
        }
    }
//</editor-fold>

}
