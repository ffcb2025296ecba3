/*
 * Mutable record of an SMS command: its text, whether an answer is awaited, and the isSent and
 * isReceived flags, which are changed through setters.
 */
package ru.dalbeza.project1.models;

public class SmsCommand {
    private String text;
    private boolean waitAnswer;
    private boolean isSent;
    private boolean isReceived;

    @Override
    public String toString() {
        return "SmsCommand{" +
                "text='" + text + '\'' +
                ", waitAnswer=" + waitAnswer +
                '}';
    }

    public String getText() {
        return text;
    }

    public boolean isReceived() {
        return isReceived;
    }

    public boolean isSent() {
        return isSent;
    }

    public boolean isWaitAnswer() {
        return waitAnswer;
    }

    public void setIsReceived(boolean isReceived) {
        this.isReceived = isReceived;
    }

    public void setIsSent(boolean isSent) {
        this.isSent = isSent;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWaitAnswer(boolean waitAnswer) {
        this.waitAnswer = waitAnswer;
    }
}
