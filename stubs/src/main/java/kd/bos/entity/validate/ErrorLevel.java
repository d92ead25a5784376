package kd.bos.entity.validate;

/**
 * Stand-in for the host's message levels. Error and FatalError stop the bill; the others are only
 * reported.
 */
public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
