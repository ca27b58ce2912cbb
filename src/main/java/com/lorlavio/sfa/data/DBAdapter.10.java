package com.lorlavio.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.LocalizationRule;
import com.lorlavio.sfa.datadefs.NetworkRule;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.Question;
import java.util.List;

public class DBAdapter {

    private SQLiteDatabase mDb;
    // ====================================================================
    protected Cursor getQuestionsGroupsSimple(int idProject, byte questionFor) {

        String query = "SELECT tq.id_group, tq.name_group, count(*) number " +
                " FROM questions_tab tq" +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                                            " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tpeq.question_id IS NULL " +
                " GROUP BY id_group" +
                " ORDER BY MIN(my_rowid) ASC;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsGroupsNet(int idProject, byte questionFor, int idNetwork) {

        String query = "SELECT id_group, name_group, count(*) number " +
                " FROM questions_tab tq, network_rules_tab tn " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON " +
                                        "tq.project_id = tpeq.project_id" +
                                        " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.project_id = tn.project_id" +
                " AND tq._id = tn.id_item" +
                " AND tn.item_type = " + NetworkRule.TYPE_QUESTION +
                " AND tn.id_network=" + idNetwork +
                " AND tpeq.question_id IS NULL " +
                " GROUP BY tq.id_group" +
                " ORDER BY MIN(tq.my_rowid) ASC;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsGroupsLoc(int idProject, byte questionFor, int idLocalization) {

        String query = "SELECT id_group, name_group, count(*) number " +
                " FROM questions_tab tq, localization_rules_tab tn " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON " +
                    "tq.project_id = tpeq.project_id" +
                    " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.project_id = tn.project_id" +
                " AND tq._id = tn.id_item" +
                " AND tn.item_type = " + LocalizationRule.TYPE_QUESTION +
                " AND tn.localization_id=" + idLocalization +
                " AND tpeq.question_id IS NULL " +
                " GROUP BY tq.id_group" +
                " ORDER BY MIN(tq.my_rowid) ASC;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    // Localization rules take precedence over network rules; otherwise all project questions are used.
    public Cursor getQuestionsWithInitialAnswersGroup(Project project, Localization localization, Integer idGroup, byte questionFor, int idReport) {

        if (idReport > 0) {
            if(localization.has_custom_rules)
                return getQuestionsWithInitialAnswersGroupLoc(project.id, localization.id, questionFor, idGroup, idReport);
            if (project.options.networkProject && localization.id_network != 0)
                return getQuestionsWithInitialAnswersGroupNet(project.id, localization.id, questionFor, idGroup, localization.id_network, idReport);
            return getQuestionsWithInitialAnswersGroupSimple(project.id, localization.id, questionFor, idGroup, idReport);
        } else
            if(localization.has_custom_rules)
                return getQuestionsWithInitialAnswersGroupLoc(project.id, localization.id, questionFor, idGroup, 0);
            if (project.options.networkProject && localization.id_network != 0)
                return getQuestionsWithInitialAnswersGroupNet(project.id, localization.id, questionFor, idGroup, localization.id_network, 0);
            return getQuestionsWithInitialAnswersGroupSimple(project.id, localization.id, questionFor, idGroup, idReport);
    }
    // ====================================================================
    protected Cursor getQuestionsWithInitialAnswersGroupSimple(int idProject, int idLocalization, byte questionFor, Integer idGroup, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq" +
                " LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id" +
                " AND tq._id = ta.question_id" +
                " AND ta.localization_id=" + idLocalization + " ) " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.id_report=" + idReport;
        if(idGroup!= null) query +=" AND tq.id_group=" + idGroup;
            query += " AND tpeq.question_id IS NULL " +
                    " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsWithInitialAnswersGroupNet(int idProject, int idLocalization, byte questionFor, Integer idGroup, int idNetwork, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq, " +
                " network_rules_tab tn " +
                " LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id" +
                                                     " AND tq._id = ta.question_id" +
                                                     " AND ta.localization_id=" + idLocalization + " ) " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON " +
                        "(tq.project_id = tpeq.project_id" +
                         " AND tq._id = tpeq.question_id)" +
                " WHERE tq.project_id = tn.project_id" +
                        " AND tq._id = tn.id_item" +
                        " AND tn.item_type = " + NetworkRule.TYPE_QUESTION +
                        " AND tq.project_id=" + idProject +
                        " AND tq.question_for=" + questionFor +
                        " AND tq.id_report= " + idReport;
        if(idGroup!= null) query +=" AND tq.id_group=" + idGroup;
        query += " AND tn.id_network=" + idNetwork +
        " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    protected Cursor getQuestionsWithInitialAnswersGroupLoc(int idProject, int idLocalization, byte questionFor, Integer idGroup, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq, " +
                " localization_rules_tab tn " +
                " LEFT JOIN question_initial_answers_tab ta ON (tq.project_id = ta.project_id" +
                                " AND tq._id = ta.question_id" +
                                " AND ta.localization_id=" + idLocalization + " ) " +
                " JOIN projects_tab tp ON (tq.project_id = tp._id ) " +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                               " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = tn.project_id" +
                " AND tq._id = tn.id_item" +
                " AND tn.item_type = " + LocalizationRule.TYPE_QUESTION +
                " AND tq.project_id=" + idProject +
                " AND tq.question_for=" + questionFor +
                " AND tq.id_report=" + idReport;
        if(idGroup!= null) query +=" AND tq.id_group=" + idGroup;
        query += " AND tn.localization_id=" + idLocalization +
                " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";


        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getQuestionOptions(int idProject, int idQuestion){
        return mDb.query("question_options_tab", null,
                "project_id=" + idProject +
                " and question_id=" + idQuestion
                , null, null, null, "_id");
    }
    // ====================================================================
    public boolean hasClosedShopQuestion(int idProject, int idLocalization, Integer idNetwork) {

        boolean hasClosedShopQuestion = false;

        String query = " SELECT COUNT(*) count " +
                " FROM questions_tab tq " +
                " JOIN projects_tab tp " +
                " ON tq.project_id = tp._id" +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                                    " AND tq._id = tpeq.question_id";

        if(localizationHasCustomRules(idProject, idLocalization)) {
            query+= " JOIN localization_rules_tab lr " +
                    " ON lr.project_id = tp._id AND lr.localization_id = " + idLocalization +
                    " AND lr.item_type = " + LocalizationRule.TYPE_QUESTION;
        } else if (idNetwork != null) {
            query+= " JOIN network_rules_tab nr " +
                    " ON nr.project_id = tp._id AND nr.id_network = " + idNetwork +
                    " AND nr.item_type = " + NetworkRule.TYPE_QUESTION;
        }

        query += " WHERE tq.project_id = " + idProject +
                " AND tpeq.is_closed_shop_question = 1 ";

        // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst needs no
        // emptiness check.
        Cursor cursor =  mDb.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        hasClosedShopQuestion = count > 0;

        return hasClosedShopQuestion;
    }
    // ====================================================================
    public ClosedShopQuestionInfo getClosedShopQuestionId(int idProject, int idLocalization) {

        ClosedShopQuestionInfo closedShopQuestionInfo = new ClosedShopQuestionInfo();

        // has_answers is 1 when a general answer exists for this localization, because the LEFT
        // JOIN leaves tga.question_id null otherwise.
        String query = "SELECT tq._id, (tga.question_id) IS NOT NULL AS has_answers" +
                            " FROM questions_tab tq " +
                            " JOIN projects_tab tp " +
                            " ON tq.project_id = tp._id" +
                            " LEFT JOIN general_answers_tab tga " +
                            " ON tq._id = tga.question_id" +
                                " AND tq.project_id = tga.project_id" +
                                " AND tga.localization_id=" + idLocalization +
                            " LEFT JOIN project_extra_questions_tab tpeq" +
                                " ON tq.project_id = tpeq.project_id" +
                                     " AND tq._id = tpeq.question_id" +
                            " WHERE tq.project_id=" + idProject +
                            " AND tpeq.is_closed_shop_question = 1 ";

        Cursor cursor =  mDb.rawQuery(query, null);
        if(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int hasAnswers = cursor.getInt(1);

            closedShopQuestionInfo.idClosedShopQuestion = id;
            closedShopQuestionInfo.thereAreAnswers = hasAnswers > 0;
        }
        cursor.close();

        return closedShopQuestionInfo;
    }
    // ====================================================================
    public Cursor getClosedShopQuestions(int idProject, int idLocalization) {

        String query = "SELECT tq.*, " +
                            " COALESCE(tga.answer_text, '') AS answer_text, " +
                            " COALESCE(tga.answer_num, 0) AS answer_num" +
                        " FROM questions_tab tq " +
                        " JOIN projects_tab tp " +
                        " ON tq.project_id = tp._id" +
                        " LEFT JOIN general_answers_tab tga " +
                        " ON tq._id = tga.question_id" +
                            " AND tq.project_id = tga.project_id" +
                            " AND tga.localization_id=" + idLocalization +
                        " LEFT JOIN project_extra_questions_tab tpeq" +
                            " ON tq.project_id = tpeq.project_id" +
                            " AND tq._id = tpeq.question_id" +
                        " WHERE tq.project_id=" + idProject +
                        " AND tpeq.is_closed_shop_question IS NOT NULL " +
                        " ORDER BY tpeq.is_closed_shop_question DESC, tq.my_rowid ASC ";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getLocalizationQuestionsWithAnswers(int idProject, int idLocalization, boolean exceptReadOnly, int idReport) {

        String query = "select tq.*, ta.answer_num, ta.answer_text, ta.prev_answer_text" +
                " from questions_tab tq, localization_answers_tab ta" +
                " where tq.project_id = ta.project_id and tq._id = ta.question_id and tq.project_id=" + idProject +
                " and ta.localization_id=" + idLocalization;
        if(exceptReadOnly) query += " and tq.read_only = 0 ";
        if(idReport > 0) query += " and tq.id_report=" + idReport;
        else query += " and tq.id_report=0";
        query += " order by tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public boolean localizationAnswerExists(int idProject, int idLocalization, int idQuestion){
        String where = "project_id=" + idProject +
                " AND question_id=" + idQuestion +
                " AND localization_id=" + idLocalization;
        Cursor cur = mDb.query(true, "localization_answers_tab", new String[]{"project_id"}, where, null, null, null, null, null);
        int  nRows = cur.getCount();
        cur.close();
        return nRows != 0;
    }
    // ====================================================================
    public String getLocalizationAnswer(int idProject, int idLocalization, int idQuestion){
        String ans = null;
        String where = "project_id=" + idProject +
                " AND question_id=" + idQuestion +
                " AND localization_id=" + idLocalization;
        Cursor cur = mDb.query(true, "question_initial_answers_tab", new String[]{"answer_text"}, where, null, null, null, null, null);
        if(cur.getCount() > 0) {
            cur.moveToFirst();
            ans = cur.getString(0);
        }
        cur.close();
        return ans;
    }
    // ====================================================================
    public void insertUpdateLocalizationAnswers(int idProject, int idLocalization, List<Question> forInsertUpdate) throws Exception {
        String where;
        int nQuestions = forInsertUpdate.size();
        Question question = null;
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < nQuestions; i++) {
                question = forInsertUpdate.get(i);

                String currAnswerText = getLocalizationAnswer(idProject, idLocalization, question.id);

                // The same ContentValues is reused for every question. Clearing it stops keys from
                // the previous iteration, such as the insert-only ids or prev_answer_text, from
                // leaking into this row.
                cv.clear();
                cv.put("answer_num", question.answerInt);
                cv.put("answer_text", question.answerText);

                // prev_answer_text is taken from the initial answer and set only when that text is
                // non-empty. On update, an existing prev_answer_text is left as it is otherwise.
                if(currAnswerText != null && currAnswerText.length() >0) {
                    cv.put("prev_answer_text", currAnswerText);
                }

                // The existence check runs inside the open transaction, so it sees rows inserted
                // earlier in this batch. A question listed twice is therefore updated the second
                // time rather than inserted again.
                if (!localizationAnswerExists(idProject, idLocalization, question.id)) {
                    cv.put("project_id", idProject);
                    cv.put("question_id", question.id);
                    cv.put("localization_id", idLocalization);
                    mDb.insertOrThrow("localization_answers_tab", null, cv);
                } else {
                    where = "project_id=" + idProject +
                            " AND question_id=" + question.id +
                            " AND localization_id=" + idLocalization;
                    mDb.update("localization_answers_tab", cv, where, null);
                }

            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        catch (Exception e){
            mDb.endTransaction();
            logErr("Zapis odpowiedzi do lokalizacji, projekt "+idProject+", lokalizacja "+idLocalization+", id pytania "+ question.id+". "+e.getMessage());
            throw e;
        }
    }
    // ====================================================================
    public boolean generalAnswerExists(int idProject, int idLocalization, int idQuestion, int idReport){
        String where = "project_id=" + idProject +
                " AND question_id=" + idQuestion +
                " AND localization_id=" + idLocalization +
                " AND id_report=" + idReport;
        Cursor cur = mDb.query(true, "general_answers_tab", new String[]{"project_id"}, where, null, null, null, null, null);
        int  nRows = cur.getCount();
        cur.close();
        return nRows != 0;
    }
    // ====================================================================
    public Cursor getGeneralQuestionsWithAnswers(int idProject, int idLocalization, int idGroup, int idReport) {

        String query = "SELECT  tq.*, ta.answer_num, ta.answer_text" +
                " FROM questions_tab tq," +
                " general_answers_tab ta" +
                " JOIN projects_tab tp  ON tq.project_id = tp._id" +
                " LEFT JOIN project_extra_questions_tab tpeq ON tq.project_id = tpeq.project_id" +
                                " AND tq._id = tpeq.question_id" +
                " WHERE tq.project_id = ta.project_id" +
                " AND tq._id = ta.question_id" +
                " AND tq.project_id=" + idProject +
                " AND tq.id_group=" + idGroup +
                " AND tq.id_report= " + idReport +
                " AND ta.localization_id=" + idLocalization +
                " AND ta.id_report=" + idReport +
                " AND tpeq.question_id IS NULL " +
                " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getGeneralQuestionsWithAnswersAll(int idProject, int idLocalization) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text" +
                             " FROM questions_tab tq, " +
                                        "general_answers_tab ta " +
                             " JOIN projects_tab tp  ON tq.project_id = tp._id" +
                             " WHERE tq.project_id = ta.project_id" +
                                 " AND tq._id = ta.question_id" +
                                 " AND tq.project_id=" + idProject +
                                 " AND ta.localization_id=" + idLocalization +
                                 " AND tq.id_report= ta.id_report" +
                             " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public Cursor getGeneralQuestionsWithAnswersAll(int idProject, int idLocalization, int idReport) {

        String query = "SELECT tq.*, ta.answer_num, ta.answer_text, ta.prev_answer_text" +
                             " FROM questions_tab tq, " +
                                        "general_answers_tab ta " +
                             " JOIN projects_tab tp  ON tq.project_id = tp._id" +
                             " WHERE tq.project_id = ta.project_id" +
                                 " AND tq._id = ta.question_id" +
                                 " AND tq.project_id=" + idProject +
                                 " AND ta.localization_id=" + idLocalization +
                                 " AND tq.id_report= ta.id_report" +
                                 " AND ta.id_report= " + idReport +
                            " ORDER BY tq.my_rowid;";

        return mDb.rawQuery(query, null);
    }
    // ====================================================================
    public int getQuestionareQuestionsCount(int idProject, int idLocalization, int idReport) {
        Project project =  App.getProject(idProject);
        Localization localization = getLocalization(idProject, idLocalization );

        // 4 selects questionnaire questions
        Cursor cursor = getQuestionsWithInitialAnswersGroup(project, localization, null, (byte) 4, idReport);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
    // ====================================================================
    public void insertUpdateSimpleGeneralAnswers(int idProject, int idLocalization, int idQuestion, int answerInt, String answerText, int idReport, int idPhoto, int idOrg) throws Exception {
        String where;
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();

            cv.clear();
            cv.put("answer_num", answerInt);

            if(answerText != null && answerText.length() >0) {
                cv.put("answer_text", answerText);
            }

            if (!generalAnswerExists(idProject, idLocalization, idQuestion, idReport)) {
                cv.put("project_id", idProject);
                cv.put("id_report", idReport);
                cv.put("question_id", idQuestion);
                cv.put("localization_id", idLocalization);
                cv.put("id_photo", idPhoto);
                cv.put("org_id", idOrg);
                mDb.insertOrThrow("general_answers_tab", null, cv);
            } else {
                where = "project_id=" + idProject +
                        " AND question_id=" + idQuestion +
                        " AND localization_id=" + idLocalization +
                        " AND id_report=" + idReport;
                mDb.update("general_answers_tab", cv, where, null);
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        catch (Exception e){
            mDb.endTransaction();
            logErr("Zapis odpowiedzi do ankiety, projekt "+idProject+", lokalizacja "+idLocalization+", id pytania "+ idQuestion+". "+e.getMessage());
            throw e;
        }
    }
    // ====================================================================
    public void insertUpdateGeneralAnswers(int idProject, int idLocalization, List<Question> forInsertUpdate) throws Exception {
        String where;
        int nQuestions = forInsertUpdate.size();
        Question question = null;
        try {
            mDb.beginTransaction();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < nQuestions; i++) {

                question = forInsertUpdate.get(i);

                // jesli pole tylko do odczytu to nie zapisuj
                if(!question.read_only) {

                    cv.clear();
                    cv.put("answer_num", question.answerInt);
                    cv.put("answer_text", question.answerText);

                    // Rows are matched on all four key columns. If idReport were left out of the
                    // check or the update, the code would overwrite answers that belong to another
                    // report.
                    if (!generalAnswerExists(idProject, idLocalization, question.id, question.id_report)) {
                        cv.put("project_id", idProject);
                        cv.put("question_id", question.id);
                        cv.put("localization_id", idLocalization);
                        cv.put("id_report", question.id_report);
                        mDb.insertOrThrow("general_answers_tab", null, cv);
                    } else {
                        where = "project_id=" + idProject +
                                " AND question_id=" + question.id +
                                " AND localization_id=" + idLocalization +
                                " AND id_report=" + question.id_report;
                        mDb.update("general_answers_tab", cv, where, null);
                    }
                }

            }
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }
        catch (Exception e){
            mDb.endTransaction();
            logErr("Zapis odpowiedzi do ankiety, projekt "+idProject+", lokalizacja "+idLocalization+", id pytania "+ question.id+". "+e.getMessage());
            throw e;
        }
    }
    // ====================================================================================================
    public void deleteGeneralAnswers(int idProject, int idLocalization) {
        String where = "project_id=" + idProject + " AND localization_id=" + idLocalization;
        mDb.delete("general_answers_tab", where, null);
    }
    // ====================================================================

    public static final class ClosedShopQuestionInfo {
        public Integer idClosedShopQuestion;
        public boolean thereAreAnswers = false;
    }
}
