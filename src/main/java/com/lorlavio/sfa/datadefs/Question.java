/*
 * Question entity that holds both its definition (type code, range and length limits, options and
 * flags) and its current answer and UI selection state. The type and question_for byte codes, the
 * yes and no codes and the negative ids for the built-in product, gratis and POS questions are
 * declared as constants. The constructors differ by which fields they fill. Three build group
 * headers whose BasicEntity id and name arguments come from the group. The rest pass id and name
 * directly, with either an int or a text answer.
 */
package com.lorlavio.sfa.datadefs;

import android.widget.ArrayAdapter;

public class Question extends BasicEntity {

    /**
     * Codes stored in type. A byte field starts at 0, so any constructor that leaves type unset
     * produces QUESTION_TYPE_HEADER.
     */
    public static final byte QUESTION_TYPE_HEADER = 0;
    public static final byte QUESTION_TYPE_RADIOBUTTON_Y_N = 1;
    public static final byte QUESTION_TYPE_TEXT = 2;
    public static final byte QUESTION_TYPE_NUMERIC_INCR_DECR = 3;
    public static final byte QUESTION_TYPE_SPINNER_SEL_LIST = 4;
    public static final byte QUESTION_TYPE_TEXT_LONG =    6;
    public static final byte QUESTION_TYPE_NUMERIC_LONG = 7;
    public static final byte QUESTION_TYPE_DATE =     8;
    public static final byte QUESTION_TYPE_TIME =     9;
    public static final byte QUESTION_TYPE_PHOTO =     10;


    public int id_group;
    public String name_group;
    public boolean marked;
    public int answerInt;
    public String answerText;
    public String ean;
    /**
     * Numeric answer bounds. The typed constructors store their range argument directly as max.
     */
    public long min;
    public long max;
    /**
     * Text answer length limits, kept separate from the numeric min and max.
     */
    public int min_length;
    public int max_length;
    public boolean required;
    public byte type;

    public byte question_for;
    public int id_report;
    public int id_client;

    /**
     * UI selection state that no constructor sets, so the index starts at 0 and the adapter at
     * null.
     */
    public int currentlySelectedValueIndex;
    public ArrayAdapter<QuestionOption> optionsAdapter;

    public boolean read_only;
    public String default_value; //wartosc ustawiana automatycznie
    public Integer special_type; //specjalne zachowanie
    public boolean copy_answer; // obok przycisku edycji pojawi się przycisk kopiowania odpowiedzi do następnego pytania
    public Integer id_question_top = null;
    public Integer id_answer_top = null;


    /**
     * Set only by the full definition constructor; null otherwise.
     */
    public QuestionOption[] values; //wszystkie mozliwe odpowiedzi
    public boolean print;
    public boolean scanner;

    public boolean error; // wskaznik poprawnosci ustawienia odpowiedzi ( length / range )

    // general question
    public static final byte YES = 1;
    public static final byte NO = 2;

    // question for
    public static final byte QUESTION_FOR_PRODUCT = 1;
    public static final byte QUESTION_FOR_GRATIS = 2;
    public static final byte QUESTION_FOR_POS = 3;
    public static final byte QUESTION_FOR_QUESTIONNAIRE = 4;
    public static final byte QUESTION_FOR_LOCALIZATION = 5;

    //identyfikatory poszczegolnych pytań dla zakładki produktowej i POSowej
    public static final int ID_QUESTION_PROD_AVAIL = -3;
    public static final int ID_QUESTION_PROD_QTY = -4;
    public static final int ID_QUESTION_GRATIS_QTY = -5;
    public static final int ID_QUESTION_POS_QTY = -6;


    /**
     * Group header: BasicEntity receives the group id and the group name, then id is reassigned to
     * the question id, so id and id_group can differ.
     */
    public Question(int id, int id_group, String name_group, int answerInt, String answerText, String ean) {
        super(id_group, name_group, true);
        this.id = id;
        this.id_group = id_group;
        this.name_group = name_group;
        this.answerInt = answerInt;
        this.answerText = answerText;
        this.type = QUESTION_TYPE_HEADER;
        this.ean = ean;
    }

    /**
     * The same header setup, but with an int answer and a max limit in place of the text answer
     * and EAN. min stays 0.
     */
    public Question(int id, int id_group, String name_group, int answerInt, int max) {
        super(id_group, name_group,true);
        this.id = id;
        this.id_group = id_group;
        this.name_group = name_group;
        this.answerInt = answerInt;
        this.max = max;
        this.type = QUESTION_TYPE_HEADER;
    }

    /**
     * Header keyed only by group. id stays as BasicEntity sets it from id_group, and the answer
     * fields stay 0 and null.
     */
    public Question(int id_group, String name_group, String ean) {
        super(id_group, name_group,true);
        this.id_group = id_group;
        this.name_group = name_group;
        this.type = QUESTION_TYPE_HEADER;
        this.ean = ean;
    }

    /**
     * Uses the two-argument BasicEntity constructor, so active is not passed here. type stays 0,
     * the header code.
     */
    public Question(int id, String name, int id_group, int answerInt, String answerText) {
        super(id, name);
        this.id_group = id_group;
        this.answerInt = answerInt;
        this.answerText = answerText;
    }

  /**
   * Sets every definition field and the option values but no answer, so answerInt is 0 and
   * answerText is null. read_only, special_type, print and scanner are set by no constructor.
   */
  public Question(int id, String name, byte type, byte question_for, int id_client, long min, long range, int min_length, int max_length, String default_value, boolean marked, boolean required, boolean copy_answer, int id_group, String name_group, QuestionOption[] values, boolean active) {
        super(id, name,active);
        this.type = type;
        this.question_for = question_for;
        this.id_client = id_client;
        this.min = min;
        this.max = range;
        this.min_length = min_length;
        this.max_length = max_length;
        this.default_value = default_value;
        this.marked = marked;
        this.required = required;
        this.copy_answer = copy_answer;
        this.id_group = id_group;
        this.name_group = name_group;
        this.values = values;
           }

 /**
  * Int-answer question with active true. id_group stays 0 here; the next overload sets it.
  */
 public Question(int id, String name, byte type, long min, long range, int min_length, int max_length, boolean marked, boolean required, int answerInt) {
        super(id, name,true);
        this.type = type;
        this.min = min;
        this.max = range;
        this.min_length = min_length;
        this.max_length = max_length;
        this.marked = marked;
        this.required = required;
        this.answerInt = answerInt;
    }

 public Question(int id, String name, byte type, long min, long range, int min_length, int max_length, boolean marked, boolean required, int answerInt, int id_group)
    {
        super(id, name,true);
        this.type = type;
        this.min = min;
        this.max = range;
        this.min_length = min_length;
        this.max_length = max_length;
        this.marked = marked;
        this.required = required;
        this.id_group = id_group;
        this.answerInt = answerInt;
    }

    /**
     * Text-answer variant. answerInt stays 0 and id_group stays 0.
     */
    public Question(int id, String name, byte type, long min, long range, int min_length, int max_length, boolean marked, boolean required, String answerText) {
        super(id, name,true);
        this.type = type;
        this.min = min;
        this.max = range;
        this.min_length = min_length;
        this.max_length = max_length;
        this.marked = marked;
        this.required = required;
        this.answerText = answerText;
    }


    /**
     * Text-answer variant that also sets id_group.
     */
    public Question(int id, String name, byte type, long min, long range, int min_length, int max_length, boolean marked, boolean required, String answerText, int id_group) {
        super(id, name,true);
        this.type = type;
        this.min = min;
        this.max = range;
        this.min_length = min_length;
        this.max_length = max_length;
        this.marked = marked;
        this.required = required;
        this.id_group = id_group;
        this.answerText = answerText;
    }
}
