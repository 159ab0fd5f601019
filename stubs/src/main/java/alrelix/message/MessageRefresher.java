/*
 * Stand-in for the alrelix framework's MessageRefresher: a small working replacement
 * with only what the management agent calls. The real framework class is not part of this project.
 */
package alrelix.message;

import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * MessageSource의 캐시를 비워 변경된 message 파일을 다시 읽게 한다.
 */
public class MessageRefresher {

	public static void refresh(MessageSource messageSource) {
		if (!(messageSource instanceof ReloadableResourceBundleMessageSource)) {
			throw new IllegalArgumentException("Not a reloadable message source: " + messageSource);
		}
		((ReloadableResourceBundleMessageSource) messageSource).clearCache();
	}
}
