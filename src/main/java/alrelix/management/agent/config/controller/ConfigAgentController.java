/*
 * Exposes the configuration agent's operations as JSON POST endpoints. Each handler looks up the
 * root WebApplicationContext from the injected ServletContext on every request and passes it,
 * together with the request body, to ConfigAgentService. The service's map is returned as the JSON
 * response. The apply endpoint chains prepare and refresh in one call, while the separate prepare
 * and refresh endpoints let a caller run those two steps itself.
 */
package alrelix.management.agent.config.controller;

import alrelix.management.agent.config.service.ConfigAgentService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * ConfigAgentService를 사용하여 설정의 변경 작업(설정 조회, 저장, 적용(준비+갱신), 롤백 )을 지원하기 위한
 * Controller 클래스.
 * 
 * 각 작업에는 ServletContext에서 얻은 WebApplicationContext를 전달한다.
 * 
 * @see ConfigAgentService
 * 
 */
@Controller
public class ConfigAgentController {

	/**
	 * The injected service implementation; every endpoint delegates its work here and adds no
	 * logic of its own except the chaining in apply.
	 */
	@Autowired
	ConfigAgentService configAgentService;

	/**
	 * Used only to locate the root WebApplicationContext that is handed to the service.
	 */
	@Autowired
	private ServletContext servletContext;

	@RequestMapping(value = "/rest/configuration/retrieveConfiguration.do", method = RequestMethod.POST, consumes = "application/json")
	public @ResponseBody
	Map<String, Object> retrieveConfiguration(
			@RequestBody Map<String, Object> serverInfo) {
		// The context is looked up per request rather than cached; WebApplicationContextUtils
		// returns null when no root context is registered.
		WebApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		// Only the configFilePath entry of the body is read. If that key is missing, get returns
		// null and toString throws a NullPointerException.
		HashMap<String, Object> result = configAgentService
				.retrieveConfiguration(context, serverInfo.get("configFilePath").toString());

		return result;
	}

	@RequestMapping(value = "/rest/configuration/saveConfiguration.do", method = RequestMethod.POST, consumes = "application/json")
	public @ResponseBody
	Map<String, Object> saveConfiguration(
			@RequestBody Map<String, Object> serverInfo) {
		WebApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		// The whole body map is passed through unchanged, so the service decides which keys it
		// needs.
		HashMap<String, Object> result = configAgentService
				.saveConfiguration(context, serverInfo);
		return result;
	}
	
	@RequestMapping(value = "/rest/configuration/prepareConfiguration.do", method = RequestMethod.POST, consumes = "application/json")
	public @ResponseBody
	Map<String, Object> prepareConfiguration(
			@RequestBody Map<String, Object> serverInfo) {
		WebApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		HashMap<String, Object> result = configAgentService
				.prepareConfiguration(context, serverInfo);
		return result;
	}
	
	// prepare 호출이 성공한 경우에만 refresh를 수행
	@RequestMapping(value = "/rest/configuration/applyConfiguration.do", method = RequestMethod.POST, consumes = "application/json")
	public @ResponseBody
	Map<String, Object> applyConfiguration(
			@RequestBody Map<String, Object> serverInfo) {
		WebApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		
		// The prepare result must contain a non-null "result" entry, or the toString call on the
		// next line throws.
		HashMap<String, Object> resultInfo = configAgentService.prepareConfiguration(context, serverInfo);
		
		// The comparison is exact and case-sensitive: "FAIL" or "success" both skip refresh and
		// return the prepare map as it is.
		if(resultInfo.get("result").toString().equals("SUCCESS")){
			// On success the prepare map is replaced, so the response carries only the refresh
			// result.
			resultInfo = configAgentService.refreshConfiguration(context, serverInfo);
		}
		
		return resultInfo;
	}

	@RequestMapping(value = "/rest/configuration/refreshConfiguration.do", method = RequestMethod.POST, consumes = "application/json")
	public @ResponseBody
	Map<String, Object> refreshConfiguration(
			@RequestBody Map<String, Object> serverInfo) {
		WebApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		// Refresh is called directly here without any prepare check, so the caller must already
		// have run prepare.
		HashMap<String, Object> result = configAgentService
				.refreshConfiguration(context, serverInfo);
		return result;
	}

	@RequestMapping(value = "/rest/configuration/rollbackConfiguration.do", method = RequestMethod.POST, consumes = "application/json")
	public @ResponseBody
	Map<String, Object> rollbackConfiguration(
			@RequestBody Map<String, Object> serverInfo) {
		WebApplicationContext context = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		// The body map is passed through unchanged to identify the settings to roll back.
		HashMap<String, Object> result = configAgentService
				.rollbackConfiguration(context, serverInfo);
		return result;
	}
}
