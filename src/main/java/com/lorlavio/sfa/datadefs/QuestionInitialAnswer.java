package com.lorlavio.sfa.datadefs;

// pomocnicza struktura, do ustawienia innicjalnej odpowiedzi na liście ( zapamietanie odpowiedzi niezaleznie od opuszczenia ViewPagera)
// atrybut "exists" pozwala ustawić odpowiedz na puste string, a nie tylko wtedy jak konkretna łączna pytanie/lokalizacja nie istnieje
public class QuestionInitialAnswer {
    public int id_question;
    public int id_localization;
    public String answer;
    public boolean exists;
    /**
     * exists is not set here and stays false until assigned.
     */
    public QuestionInitialAnswer(int id_localization, int id_question, String answer)
    {
        this.id_question = id_question;
        this.id_localization = id_localization;
        this.answer = answer;
    }
}
