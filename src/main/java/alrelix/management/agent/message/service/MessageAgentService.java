package alrelix.management.agent.message.service;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.WebApplicationContext;

public interface MessageAgentService {

	/**
	 * message 설정 정보 (DB설정, 파일설정, message 파일 정보)를 불러온다.
	 */
	public HashMap<String, Object> retrieveMessageInfo(WebApplicationContext context, String configFilePath);

	/**
	 * message 파일에 있는 컨텐츠 내용을 불러온다.
	 */
	public HashMap<String, Object> retrieveMessageContentList(WebApplicationContext context, String messageFileName);

	/**
	 * message 컨텐츠 내용을 저장한다.
	 */
	public HashMap<String, Object> saveMessageContentList(WebApplicationContext context, Map<String, Object> serverInfo);

	/**
	 * message를 refresh 한다.
	 */
	public HashMap<String, Object> refreshMessage(WebApplicationContext context, Map<String, Object> serverInfo);
}
