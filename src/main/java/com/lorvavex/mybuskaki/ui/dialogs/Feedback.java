/*
 * Holds one question and answer for the feedback screens, with up to two optional labelled
 * actions. The question and answer are always set. The action and more-action names and Runnables
 * stay null unless set through the longer constructors. FeedbackAnswerDialog shows a button only
 * when both its name and its Runnable are non-null.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

/**
 * Feedback entry.
 */
public class Feedback {

    private final String question;
    private final String answer;
    /**
     * Label and Runnable for the primary button; both stay null with the two-argument constructor.
     */
    private String actionName;
    private Runnable action;
    /**
     * Label and Runnable for the second button, which is shown only when a primary action is also
     * present.
     */
    private String moreActionName;
    private Runnable moreAction;

    public Feedback(String question, String answer) {

        this.question = question;
        this.answer = answer;
    }

    public Feedback(String question, String answer, String actionName, Runnable action) {

        this.question = question;
        this.answer = answer;
        this.actionName = actionName;
        this.action = action;
    }

    public Feedback(String question, String answer, String actionName, Runnable action, String moreActionName, Runnable moreAction) {

        this.question = question;
        this.answer = answer;
        this.actionName = actionName;
        this.action = action;
        this.moreActionName = moreActionName;
        this.moreAction = moreAction;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public String getActionName() {
        return actionName;
    }

    public Runnable getAction() {
        return action;
    }

    public String getMoreActionName() {
        return moreActionName;
    }

    public Runnable getMoreAction() {
        return moreAction;
    }
}
