/*
 * Gathers everything a printed audit report for one visit needs: location rows, the names of
 * product groups reported unavailable, printable question answers, fixed labels and an optional
 * logo. The nested Builder reads the visit report and the partner's localization from DBAdapter,
 * loads three forms through one FormLoader, and turns each form's elements into display rows. The
 * fields are final and only exposed through getters, with hasLogo, hasQuestions and
 * shouldPrintAssortment telling a renderer whether to print a section. Both classes read the
 * currently selected project and logged-in user from App, so one must be set before build or
 * shouldPrintAssortment runs.
 */
package com.lorlavio.sfa.datadefs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.form.FormLoader;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.form.element.question.QuestionTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReportAuditData {
    /**
     * Value of the project option print_report_products that switches the assortment section on;
     * shouldPrintAssortment compares against it.
     */
    private static final int PRINT_UNAVAILABLE_PRODUCTS = 2;
    private final List<Pair<String, String>> location;
    private final List<Pair<String, String>> questions;
    private final List<String> products;
    private final Bitmap logo;
    private final ReportAuditLabels labels;
    /**
     * Question target value that splits printable questions: form 2 questions are kept only when
     * getQuestionFor equals 5, and form 1 questions only when it differs, so the two filters use
     * opposite tests.
     */
    private static final int QUESTION_FOR = 5;

    /**
     * Stores the references as given, without copying the lists. Any argument may be null;
     * hasLogo, hasQuestions and shouldPrintAssortment check for that, the plain getters do not.
     */
    public ReportAuditData(List<Pair<String, String>> location, List<String> products, List<Pair<String, String>> questions, ReportAuditLabels labels, Bitmap logo) {
        this.location = location;
        this.products = products;
        this.questions = questions;
        this.logo = logo;
        this.labels = labels;
    }

    public List<Pair<String, String>> getLocation() {
        return location;
    }

    public List<String> getProducts() {
        return products;
    }

    public List<Pair<String, String>> getQuestions() {
        return questions;
    }

    public ReportAuditLabels getLabels() {
        return labels;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public boolean hasLogo() {
        return logo != null;
    }

    /**
     * Reads the project option at call time, not at build time, and needs it to equal 2 and the
     * product list to hold at least one name; a null or empty list gives false.
     */
    public boolean shouldPrintAssortment() {
        return PRINT_UNAVAILABLE_PRODUCTS == App.getSelectedProject().options.print_report_products && products != null && products.size() > 0;
    }

    public boolean hasQuestions() {
        return questions != null && questions.size() > 0;
    }

    public static class Builder {
        private final DBAdapter db;
        private final Resources resources;

        /**
         * The database adapter supplies the visit and location records, and the resources supply
         * the localized labels used in every section.
         */
        public Builder(DBAdapter db, Resources resources) {
            this.db = db;
            this.resources = resources;
        }

        /**
         * The visit report's id_report tells the shared FormLoader which answers to load, so it
         * must be read first. Form 2 feeds extra location rows, form 3 the unavailable product
         * groups, and form 1 the remaining questions; labels and logo depend only on resources and
         * the selected project.
         */
        public ReportAuditData build(int visitReportId, int partnerId) {
            int projectId = App.getSelectedProjectId();
            VisitReport visitReport = db.getVisitReport(projectId, partnerId, visitReportId);
            Localization location = db.getLocalization(projectId, partnerId);
            FormLoader formLoader = new FormLoader(projectId, partnerId, true, visitReport.id_report);

            List<Pair<String, String>> locationSection = prepareLocation(
                    visitReport,
                    location,
                    prepareForLocationQuestions(loadData(formLoader, 2))
            );
            List<String> assortmentSection = prepareProducts(loadData(formLoader, 3));
            List<Pair<String, String>> questionsSection = prepareNonLocationQuestions(loadData(formLoader, 1));
            ReportAuditLabels labels = new ReportAuditLabels(resources);
            Bitmap logo = prepareLogo();

            return new ReportAuditData(locationSection, assortmentSection, questionsSection, labels, logo);
        }

        /**
         * A NoDataException is logged and turned into an empty list, so a missing form yields an
         * empty section instead of failing the whole build.
         */
        private List<Element> loadData(final FormLoader formLoader, final int formId) {
            try {
                return formLoader.loadFormFromDb(formId).getElements();
            } catch (FormLoader.NoDataException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        /**
         * Downloads and decodes the logo from the project option print_report_logo. A null or
         * empty URL skips the download, and any exception, including a malformed URL or a network
         * error, leaves the result null, which hasLogo reports as no logo.
         */
        private Bitmap prepareLogo() {
            Bitmap bmp = null;
            String logoUrl = App.getSelectedProject().options.print_report_logo;
            if (logoUrl != null && !logoUrl.isEmpty()) {
                try {
                    URL u = new URL(logoUrl);
                    InputStream is = u.openStream();
                    bmp = BitmapFactory.decodeStream(is);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return bmp;
        }

        /**
         * Builds rows in fixed order: visit date, shop name, street with number, city (under the
         * same address label), then the form 2 rows, then the auditor's name and surname.
         * DateFormat.format treats the Long as milliseconds and uses the default locale. Missing
         * fields print as "-", so street "Main" with no number gives "Main -".
         */
        private List<Pair<String, String>> prepareLocation(final VisitReport visitReport, final Localization location, final List<Pair<String, String>> additionalQuestions) {
            List<Pair<String, String>> result = new ArrayList<>();
            LoginUser user = App.getLoginUser();

            result.add(new Pair<>(
                    resources.getString(R.string.report_audit_visit_date),
                    "" + DateFormat.getDateInstance().format(Long.valueOf(visitReport.visit_date))
            ));
            result.add(new Pair<>(
                    resources.getString(R.string.report_audit_visit_shop),
                    location.name != null ? location.name : "-"
            ));
            result.add(new Pair<>(
                    resources.getString(R.string.report_audit_visit_address),
                    (location.street != null ? location.street : "-") + " " + (location.street_no != null ? location.street_no : "-"))
            );
            result.add(new Pair<>(
                    resources.getString(R.string.report_audit_visit_address),
                    location.city != null ? location.city : "-"
            ));
            for (Pair<String, String> pair : additionalQuestions) {
                result.add(pair);
            }
            result.add(new Pair<>(
                    resources.getString(R.string.report_audit_visit_auditor),
                    user.name + " " + user.surname));

            return result;
        }

        /**
         * Every form-3 element is cast to ItemGroup, so a different element type there throws
         * ClassCastException. The group name is added once when its configured boolean availability
         * question is not answered true; the group's other questions do not decide.
         */
        private List<String> prepareProducts(final List<Element> unavailabilityFormElements) {
            List<String> result = new ArrayList<>();
            // The option holds a question id; a question counts only when it has type code 1, is a
            // QuestionBoolean and has this id, so a project whose forms have no such question gets
            // an empty list and no assortment section.
            int availabilityQuestionId = App.getSelectedProject().options.products_availability_question;

            for (Element itemGroup : unavailabilityFormElements) {
                ItemGroup group = (ItemGroup) itemGroup;
                for (Question question : group.getQuestions()) {
                    boolean isAvailabilityQuestion = question.getQuestionType() == 1
                            && question instanceof QuestionBoolean
                            && question.getId() == availabilityQuestionId;
                    if (isAvailabilityQuestion && !Boolean.TRUE.equals(((QuestionBoolean) question).getAnswer())) {
                        result.add(group.getName());
                    }
                }
            }

            return result;
        }


        /**
         * Looks only at top-level elements of the form and skips groups without descending into
         * them. A question is kept when it is marked for printing, has a non-null answer and
         * targets value 5.
         */
        private List<Pair<String, String>> prepareForLocationQuestions(final List<Element> formElements) {
            List<Pair<String, String>> result = new ArrayList<>();
            for (Element quests : formElements) {
                if (!(quests instanceof Question)) continue;

                Question question = (Question) quests;
                if (!question.isPrint() || question.getAnswer() == null || question.getQuestionFor() != QUESTION_FOR)
                    continue;

                result.add(processQuestion(question));
            }
            return result;
        }

        /**
         * Descends exactly one level into Group elements and ignores questions lying directly at
         * the top level. Keeps printable, answered questions whose target is not 5, in form order.
         */
        private List<Pair<String, String>> prepareNonLocationQuestions(final List<Element> formElements) {
            List<Pair<String, String>> result = new ArrayList<>();
            for (Element itemGroup : formElements) {
                if (!(itemGroup instanceof Group)) continue;

                for (Question question : ((Group) itemGroup).getQuestions()) {
                    if (!question.isPrint() || question.getAnswer() == null || question.getQuestionFor() == QUESTION_FOR) {
                        continue;
                    }

                    result.add(processQuestion(question));
                }
            }
            return result;
        }

        /**
         * Chooses the answer text by type code: 1 gives the localized yes or no, 6 the photo count
         * with the pieces label such as "3 pcs", 2 a yyyy-MM-dd date, 8 an HH:mm time, 4 the
         * chosen dictionary item's text, and any other code the answer's string form. Each cast
         * assumes the code matches the class, otherwise ClassCastException. Callers pass only
         * non-null answers, which the unboxing for code 1 relies on. The label is the question
         * body with tags removed by a non-greedy match, so "<b>Shelf</b> ok" becomes "Shelf ok".
         */
        private Pair<String, String> processQuestion(final Question question) {
            String answer = "";
            switch (question.getQuestionType()) {
                case 1:
                    answer += ((QuestionBoolean) question).getAnswer() ? resources.getString(R.string.yes) : resources.getString(R.string.no);
                    break;
                case 6:
                    answer = ((QuestionPhoto) question).getPhotosCount()
                            + " "
                            + resources.getString(R.string.report_audit_pcs);
                    break;
                case 2:
                    answer = ((QuestionDate) question).getAnswer().toString("yyyy-MM-dd");
                    break;
                case 8:
                    answer = ((QuestionTime) question).getAnswer().toString("HH:mm");
                    break;
                case 4:
                    answer = ((QuestionDictionary) question).getSelectedItemBody();
                    break;
                default:
                    answer += question.getAnswer();
            }

            return new Pair<>(
                    question.getBody().replaceAll("\\<.*?\\>", ""),
                    answer
            );
        }
    }
}
