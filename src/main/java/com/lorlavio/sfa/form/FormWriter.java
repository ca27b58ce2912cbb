/*
 * Turns the answers held in a form's question elements into database answer records and stores
 * them. writeForm picks one of five writers by data type, and unknown types are silently ignored.
 * Every writer calls createQuestionDefs and then passes the resulting list to one insert/update
 * method of the database adapter, together with the project and localization ids. The adapter is
 * taken from the App singleton when the object is built. A non-negative idReport given to the
 * constructor replaces the report id of every written record.
 */
package com.lorlavio.sfa.form;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Question;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;

import java.util.ArrayList;
import java.util.List;

public class FormWriter {
	
	protected DBAdapter db;
	protected int idProject;
	protected int idLocalization;
	/**
	 * -1 means "keep each question's own report id"; any value from 0 up overrides it in
	 * createQuestionDefs.
	 */
	protected int idReport = -1;
	
	public FormWriter(int idProject, int idLocalization) {
		super();
		this.idProject = idProject;
		this.idLocalization = idLocalization;
		this.db = App.getInstance().getDb();
	}

	public FormWriter(int idProject, int idLocalization, int idReport) {
		super();
		this.idProject = idProject;
		this.idLocalization = idLocalization;
		this.idReport = idReport;
		this.db = App.getInstance().getDb();
	}

	/**
	 * dataType 1 to 5 select general, localization, product, gratis and POS answers; any other
	 * value writes nothing and throws nothing.
	 */
	public void writeForm(Form form, int dataType) throws Exception {
		switch (dataType) {
		case 1 :
			writeQuestionaire(form);
			break;
		case 2 :
			writeLocalizationQuestions(form);
			break;
		case 3 :
			writeProductsQuestions(form);
			break;
		case 4 :
			writeGratisQuestions(form);
			break;
		case 5:
			writePosQuestions(form);
			break;
		}
	}
	
	protected void writeQuestionaire(Form form) throws Exception {
		List<Question> questions = createQuestionDefs(form);
		db.insertUpdateGeneralAnswers(idProject, idLocalization, questions);
	}
	
	protected void writeLocalizationQuestions(Form form) throws Exception {
		List<Question> questions = createQuestionDefs(form);
		db.insertUpdateLocalizationAnswers(idProject, idLocalization, questions);
	}
	
	protected void writeProductsQuestions(Form form) throws Exception {
		List<Question> questions = createQuestionDefs(form);
		db.insertUpdateProductQtyAndAnswers(idProject, idLocalization, questions);
	}
	
	protected void writeGratisQuestions(Form form) throws Exception {
		List<Question> questions = createQuestionDefs(form);
		db.insertUpdateGratisQtyAndAnswers(idProject, idLocalization, questions);
	}
	
	protected void writePosQuestions(Form form) throws Exception {
		List<Question> questions = createQuestionDefs(form);
		db.insertUpdatePosQtyAndAnswers(idProject, idLocalization, questions);
	}
	
	/**
	 * Walks the flattened element tree and emits one record per question element, keeping the
	 * form's order. Each answer goes into either an int slot or a text slot according to the
	 * question type, and the other slot keeps its default (0 or "").
	 */
	protected List <Question> createQuestionDefs (Form f) {
		final int TYPE_BOOLEAN = 1;
		final int TYPE_INTEGER = 5;
		final int TYPE_TEXT = 7;
		final int TYPE_DICTIONARY = 4;
		final int TYPE_DATE = 2;
		final int TYPE_TIME = 8;
		final int TYPE_DECIMAL = 3;


		// A boolean is stored as 1 for true and 2 for false, so an unanswered boolean stays 0 and
		// can be told apart from false.
		final int DB_BOOL_TRUE = 1;
		final int DB_BOOL_FALSE = 2;
		
		// An unanswered integer is stored as -1, because 0 is a real answer for this type; other
		// int-typed answers fall back to 0.
		final int DB_INTEGER_NULL = -1;
		
		List <Question>result = new ArrayList<Question>();
		List<Element> elements = f.getFlattenedElements(null);
		for(Element el : elements){
			// only question elements carry answers
			if(el.getType() == Element.TYPE_QUESTION){
				com.lorlavio.sfa.form.element.question.Question q = (com.lorlavio.sfa.form.element.question.Question)el;
				int id = q.getId();
				String comment = q.getBody();
				int intAnswer = 0;
				String textAnswer = "";
				switch(q.getQuestionType()){
				case TYPE_BOOLEAN:
					QuestionBoolean questionBoolean = (QuestionBoolean) q;
					if(questionBoolean.getAnswer() != null)
						intAnswer = (questionBoolean.getAnswer())? DB_BOOL_TRUE : DB_BOOL_FALSE;
					break;
				case TYPE_INTEGER:
					QuestionInteger questionInteger = (QuestionInteger) q;
					if(questionInteger.getAnswer() != null)
						intAnswer = questionInteger.getAnswer();
					else intAnswer = DB_INTEGER_NULL;
					break;
				case TYPE_TEXT:
					QuestionText questionText = (QuestionText) q;
					if(questionText.getAnswer() != null)
						textAnswer = questionText.getAnswer().trim();
					break;
				case TYPE_DICTIONARY:
					QuestionDictionary questionDictionary = (QuestionDictionary) q;
					if(questionDictionary.getAnswer() != null)
						intAnswer = questionDictionary.getAnswer();
					break;
				case TYPE_DATE:
					QuestionDate questionDate = (QuestionDate) q;
					// Dates and times are stored as text in the fixed patterns "yyyy-MM-dd" and
					// "HH:mm", and decimals are stored as their text unchanged.
					if(questionDate.getAnswer() != null)
						textAnswer = questionDate.getAnswer().toString("yyyy-MM-dd");
					break;
				case TYPE_TIME:
					QuestionTime questionTime = (QuestionTime) q;
					if(questionTime.getAnswer() != null)
						textAnswer = questionTime.getAnswer().toString("HH:mm");
					break;
				case TYPE_DECIMAL:
					QuestionDecimal questionDecimal = (QuestionDecimal) q;
					if(questionDecimal.getAnswer() != null)
						textAnswer = questionDecimal.getAnswer();
					break;
				}
				// A disabled question never keeps its answer: the text is blanked, and the int is
				// reset to the same empty marker an unanswered question of its type gets.
				if(q.isDisabled()) {
					textAnswer = "";
					intAnswer = q.getQuestionType() == TYPE_INTEGER ? DB_INTEGER_NULL : 0;
				}
				
				Integer idItem = q.getItemId();
				// Questions that are not tied to an item are written with item id 0.
				if(idItem == null) idItem = 0;
				Question question = new Question(id, comment, idItem, intAnswer, textAnswer);
				question.id_report = q.getIdReport();
				if (this.idReport > -1) {
					question.id_report = this.idReport;
				}
				result.add(question);
			}
		}
		return result;
	}
}
