package alrelix.management.agent.config.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.WebApplicationContext;

/**
 * ApplicationContext에 적용되는 각종 설정을 변경하기 위해 사용되는 인터페이스.
 * 
 * 에플리케이션에 적용되어 있는 설정의 변경작업(조회, 저장, 준비, 적용, 롤백)을 위해 사용된다.
 * 
 */
public interface ConfigAgentService {

	/**
	 * 적용되어 있는 설정 정보를 읽어오기 위해 사용한다.
	 * 
	 * @param context
	 *            설정이 적용되어 있는 WebApplicationContext
	 * @param configFilePath
	 *            설정 파일 정보, 설정되어 있는 설정 파일의 경로 정보를 지정한다.
	 * @return 설정 정보
	 * 
	 */
	public HashMap<String, Object> retrieveConfiguration(
			WebApplicationContext context, String configFilePath);

	/**
	 * 설정 내용에 따라 새로운 설정 정보를 생성해서 저장한다.
	 * 
	 * @param context
	 *            설정이 적용되어 있는 WebApplicationContext
	 * @param serverInfo
	 *            새로운 설정 파일을 생성할 설정정보
	 * @return 저장 결과
	 * 
	 */
	public HashMap<String, Object> saveConfiguration(WebApplicationContext context,
			Map<String, Object> serverInfo);

	/**
	 * 에플리케이션에 적용되게 설정을 준비한다.
	 * 
	 * @param context
	 *            설정이 적용되어 있는 WebApplicationContext
	 * @param serverInfo
	 *            에플리케이션에 적용될 설정 정보
	 * @return 준비 작업의 결과
	 * 
	 */
	public HashMap<String, Object> prepareConfiguration(
			WebApplicationContext context, Map<String, Object> serverInfo);

	/**
	 * 준비된 설정을 에플리케이션에 실제로 적용한다.
	 * 
	 * @param context
	 *            설정이 적용되어 있는 WebApplicationContext
	 * @param serverInfo
	 *            에플리케이션에 적용될 설정 정보
	 * @return 적용 작업의 결과
	 * 
	 */
	public HashMap<String, Object> refreshConfiguration(
			WebApplicationContext context, Map<String, Object> serverInfo);

	/**
	 * 변경된 설정을 되돌린다.
	 * 
	 * @param context
	 *            설정이 적용되어 있는 WebApplicationContext
	 * @param serverInfo
	 *            롤백 대상 설정 정보
	 * @return 롤백 작업의 결과
	 * 
	 */
	public HashMap<String, Object> rollbackConfiguration(
			WebApplicationContext context, Map<String, Object> serverInfo);
}
