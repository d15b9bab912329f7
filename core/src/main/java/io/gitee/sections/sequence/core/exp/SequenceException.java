/*
 * Unchecked exception, so sequence failures pass through next without throws clauses.
 */
package io.gitee.sections.sequence.core.exp;

/**
 * 序号异常
 */
public class SequenceException extends RuntimeException {

    public SequenceException(String message) {
        super(message);
    }

    public SequenceException(String message, Throwable cause) {
        super(message, cause);
    }

}
