/*
 * Builds a random Form of ten groups for filling the screens with sample data, and each group
 * holds zero to nineteen questions. generate resets the shared state, then generateQuestions calls
 * generateQuestion repeatedly. generateQuestion picks one of seven type-specific builders, and
 * each builder takes an id from the shared counter and gives the question an answer in about half
 * the cases. generateQuestion then randomly marks the result required, read-only or dependent on
 * an earlier question. The fields counter, currentTop and dependantsLeft carry state from one call
 * to the next, so calls on one instance have to run one after another.
 */
package com.lorlavio.sfa.form;

import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class RandomFormGenerator {
	protected Form form;
	protected Random random = new Random();

	/**
	 * Last id handed out by nextId. Groups and questions draw from the same sequence, so the first
	 * group gets id 1 and its first question gets id 2.
	 */
	protected int counter;
	/**
	 * Id of the question that the following questions depend on while dependantsLeft is above
	 * zero.
	 */
	protected int currentTop;
	protected int dependantsLeft = 0;

	public Form generate() {
		form = new Form();
		// Resetting here makes ids start again at 1 on every generate call.
		counter = 0;
		currentTop = 0;
		dependantsLeft = 0;
		for (int i = 0; i < 10; ++i) {
			Group group = new Group(nextId() + ". grupa " + random.nextInt(10000));
			List<Question> l = generateQuestions(random.nextInt(20));
			for (Question question : l) {
				group.addQuestion(question);
			}
			form.addGroup(group);
		}
		return form;
	}

	protected List<Question> generateQuestions(int count) {
		List<Question> list = new ArrayList<>(count);
		for (int i = 0; i < count; ++i) {
			list.add(generateQuestion());
		}
		// Resetting here means a dependency chain never carries over into the next group.
		currentTop = 0;
		dependantsLeft = 0;
		return list;
	}

	protected Question generateQuestion() {
		Question question;
		switch (random.nextInt(7)) {
		case 0:
			question = generateQuestionBoolean();
			break;
		case 1:
			question = generateQuestionInteger();
			break;
		case 2:
			question = generateQuestionText();
			break;
		case 3:
			question = generateQuestionDecimal();
			break;
		case 4:
			question = generateQuestionDictionary();
			break;
		case 5:
			question = generateQuestionDate();
			break;
		case 6:
			question = generateQuestionTime();
			break;
		default:
			throw new RuntimeException("Not implemented");
		}
		// Required is set in one case out of five and to a random value, so about one question in
		// ten is explicitly required.
		if (random.nextInt(5) == 0) {
			question.setRequired(random.nextBoolean());
		}
		// With no open chain, there is a one-in-ten chance that this question becomes a top and
		// opens a chain of 1 to 5 questions; the top itself stays independent. Inside a chain, the
		// question depends on currentTop. For example, with dependantsLeft 2 the next two
		// questions depend on it, and then the chain closes.
		if (dependantsLeft == 0) {
			if (random.nextInt(10) == 0) {
				currentTop = question.getId();
				dependantsLeft = random.nextInt(5) + 1;
			}
		} else {
			question.setIdTopQuestion(currentTop);
			question.setBody(question.getBody() + " (depends on " + currentTop + ")");
			--dependantsLeft;
		}

		// This runs after the required step, so it overrides that step: a read-only question
		// always ends up not required.
		if (random.nextInt(20) == 0) {
			question.setReadOnly(true);
			question.setRequired(false);
			question.setBody(question.getBody() + " (readonly)");
		}
		return question;
	}

	protected QuestionBoolean generateQuestionBoolean() {
		int id = nextId();
		QuestionBoolean q = new QuestionBoolean(id, id + ". pytanie tak/nie ");
		// The answer stays null in half the cases, and the initial answer and the current answer
		// always start equal.
		Boolean answer = null;
		if (random.nextBoolean()) {
			answer = random.nextBoolean();
		}
		q.setInitialAnswer(answer);
		q.setAnswer(answer);
		return q;
	}

	protected QuestionInteger generateQuestionInteger() {
		int id = nextId();
		// max falls in 2..11, and nextInt(max + 1) keeps the answer in 0..max inclusive, for
		// example 0..5 when max is 5.
		int max = random.nextInt(10) + 2;
		QuestionInteger q = new QuestionInteger(id, id + ". pytanie int (max " + max + ")", 0, max);
		Integer answer = null;
		if (random.nextBoolean()) {
			answer = random.nextInt(max + 1);
		}
		q.setInitialAnswer(answer);
		q.setAnswer(answer);
		return q;
	}

	protected QuestionText generateQuestionText() {
		int id = nextId();
		QuestionText q = new QuestionText(id, id + ". pytanie text");
		String answer = null;
		if (random.nextBoolean()) {
			answer = "Losowa odpowiedź " + random.nextInt(10000);
		}
		q.setInitialAnswer(answer);
		q.setAnswer(answer);
		return q;
	}

	protected QuestionDecimal generateQuestionDecimal() {
		int id = nextId();
		QuestionDecimal q = new QuestionDecimal(id, id + ". pytanie decimal ", BigDecimal.ZERO, null);
		String answer = null;
		if (random.nextBoolean()) {
			// f falls in [0, 100). new BigDecimal(float) keeps the exact binary value, so a value
			// like 0.1f prints with many digits.
			float f = random.nextFloat() * 100;
			answer = new BigDecimal(f).toPlainString();
		}
		q.setAnswer(answer);
		q.setInitialAnswer(answer);
		return q;
	}

	protected QuestionDictionary generateQuestionDictionary() {
		int id = nextId();
		AnswerDictionary dictionary = new AnswerDictionary();
		// Adds 1 to 5 items keyed 101 to 100 + count. The answer below picks one of these keys,
		// for example 101..103 when count is 3.
		int count = random.nextInt(5) + 1;
		for (int i = 1; i <= count; ++i) {
			dictionary.addItem(100 + i, "odpowiedź " + i);
		}
		QuestionDictionary q = new QuestionDictionary(id, id + ". pytanie dictionary ", dictionary);
		Integer answer = null;
		if (random.nextBoolean()) {
			answer = 100 + random.nextInt(count) + 1;
		}
		q.setInitialAnswer(answer);
		q.setAnswer(answer);
		return q;
	}

	protected QuestionDate generateQuestionDate() {
		int id = nextId();
		QuestionDate q = new QuestionDate(id, id + ". pytanie date");
		LocalDate answer = null;
		if (random.nextBoolean()) {
			// The year falls in 1996..2015, and the day is capped at 28 so every month is valid.
			answer = new LocalDate(1996 + random.nextInt(20), 1 + random.nextInt(12), 1 + random.nextInt(28));
		}
		q.setInitialAnswer(answer);
		q.setAnswer(answer);
		return q;
	}

	protected QuestionTime generateQuestionTime() {
		int id = nextId();
		QuestionTime q = new QuestionTime(id, id + ". pytanie time");
		LocalTime answer = null;
		if (random.nextBoolean()) {
			// The hour falls in 0..23 and the minute in 0..59, with seconds left at zero.
			answer = new LocalTime(random.nextInt(24), random.nextInt(60));
		}
		q.setInitialAnswer(answer);
		q.setAnswer(answer);
		return q;
	}

	/**
	 * Pre-increment makes the first id 1.
	 */
	protected int nextId() {
		return ++counter;
	}

}
