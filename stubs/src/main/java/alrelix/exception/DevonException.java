/*
 * Stand-in for the alrelix framework's DevonException: a small working replacement
 * with only what the management agent calls. The real framework class is not part of this project.
 */
package alrelix.exception;

/**
 * 에이전트 작업 중 발생한 예외를 감싸는 unchecked 예외.
 */
public class DevonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DevonException(Throwable cause) {
		super(cause);
	}
}
