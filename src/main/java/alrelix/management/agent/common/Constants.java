/*
 * Holds the string constants shared by the management agent: fully qualified class names of
 * configurable components, bean and property names, root element names and DOCTYPE identifiers of
 * configuration XML files, state and result codes, and the opening and closing tags of a Spring
 * beans document. Every member is a public static String field and there are no methods, so
 * callers read the values directly through the class name.
 */
package alrelix.management.agent.common;

/**
 * 설정을 관리하는데 사용되는 Bean명 및 기본 설정을 상수로 가지고 있는 클래스.
 * 
 * @see alrelix.management.agent.config.service.ConfigAgentService
 * 
 */
public class Constants {
	/**
	 * Class names are kept as plain strings rather than Class references, so this class has no
	 * compile-time dependency on any of the named types.
	 */
	public static String PROPERTIES_CONFIG_SERVICE = "alrelix.configuration.properties.PropertiesConfigService";
	public static String XML_CONFIG_SERVICE = "alrelix.configuration.xml.XmlConfigService";
	public static String COMPOSITE_CONFIG_SERVICE = "alrelix.configuration.composite.CompositeConfigService";

	public static String ELEMENT = "element";
	public static String BEAN_NAME = "beanName";
	public static String BEAN_PROPERTY = "property";

	public static String BEAN_XML = "xml";
	public static String BEAN_COMPOSITE = "composite";

	public static String MULTIPART_RESOLVER_BEAN_CLASS = "org.springframework.web.multipart.commons.CommonsMultipartResolver";
	public static String FILE_UPLOAD_BEAN_CLASS = "alrelix.fileupload.FileUpload";
	public static String FILE_UPLOAD_POLICY_CLASS = "alrelix.fileupload.policy.DefaultFileUploadPolicy";

	/**
	 * Root element names of the three logging configuration formats. The logback and log4j2 names
	 * differ only in the case of the first letter, so any check that tells them apart must compare
	 * case-sensitively: equals separates them, but equalsIgnoreCase would treat them as the same.
	 */
	public static String LOG4JXML = "log4j:configuration";
	public static String LOGBACKXML = "configuration";
	public static String LOG4J2XML = "Configuration";

	/**
	 * Public and system identifiers of the log4j 1.2 DTD, the two values a DOCTYPE declaration for
	 * a log4j XML file needs together.
	 */
	public static String LOG4J_DOCTYPE_PUBLIC = "-//APACHE//DTD LOG4J 1.2//EN";
	public static String LOG4J_DOCTYPE_SYSTEM = "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/xml/doc-files/log4j.dtd";

	public static String MAIL_BEAN_CLASS = "alrelix.mail.MailSenderFactory";
	public static String MAIL_POLICY_CLASS = "alrelix.mail.policy.MailPolicy";
	public static String TEMPLATE_POLICY_CLASS = "alrelix.mail.policy.MailTemplate";

	public static String DB_MESSAGE_SOURCE = "alrelix.message.database.DatabaseMessageSource";
	public static String FILE_MESSAGE_SOURCE = "alrelix.message.file.FileMessageSource";
	public static String DATASOURCE = "dataSource";

	public static String PAGING_BEAN_CLASS = "alrelix.paging.policy.PagingPolicyResolver";
	public static String PAGING_POLICY_CLASS = "alrelix.paging.policy.DefaultPagingPolicy";

	public static String PAGING_UI_BEAN_CLASS = "alrelix.paging.policy.PagingUIPolicyResolver";
	public static String PAGING_UI_POLICY_CLASS = "alrelix.paging.policy.DefaultPagingUIPolicy";

	public static String SQL_SESSION_FACTORY_BEAN_CLASS = "alrelix.dataaccess.mybatis.factory.CommonDaoSqlSessionFactoryBean";
	public static String SQL_SESSION_TEMPLATE_BEAN_CLASS = "org.mybatis.spring.SqlSessionTemplate";
	public static String COMMONDAO_BEAN_CLASS = "alrelix.dataaccess.mybatis.MyBatisCommonDao";
	public static String PAGING_EXECUTOR = "alrelix.paging.executor.MyBatisPagingExecutor";

	public static String FILE_QUERY_PROPERTY = "mapperLocations";
	public static String DB_QUERY_PROPERTY = "dbQueryLoader";

	/**
	 * Public and system identifiers for a MyBatis 3 mapper DOCTYPE, used as a pair in the same way
	 * as the log4j ones above.
	 */
	public static String DOCTYPE_MAPPER = "-//mybatis.org//DTD Mapper 3.0//EN";
	public static String DOCTYPE_SYSTEM = "http://mybatis.org/dtd/mybatis-3-mapper.dtd";

	/**
	 * Quartz scheduling component class names, held as strings like the other class-name
	 * constants.
	 */
	public static String SCHEDULER_FACTORY_CLASS = "org.springframework.scheduling.quartz.SchedulerFactoryBean";
	public static String CRON_TRIGGER_CLASS = "org.springframework.scheduling.quartz.CronTriggerBean";
	public static String DDAY_TRIGGER_CLASS = "alrelix.scheduler.quartz.dday.DDayTriggerBean";
	public static String JOB_BEAN_CLASS = "org.springframework.scheduling.quartz.JobDetailBean";

	public static String TRACE_CONFIG_CLASS = "alrelix.log.trace.config.TraceConfig";

	/**
	 * These state codes are one-character strings rather than ints, so they must be compared with
	 * equals against string values.
	 */
	public static String RUI_STATE_INSERT = "1";
	public static String RUI_STATE_UPDATE = "2";
	public static String RUI_STATE_DELETE = "3";

	/**
	 * ConfigAgentController.applyConfiguration checks the prepare result against the literal
	 * "SUCCESS" instead of this field, so changing this value alone would not change that check.
	 */
	public static String RESULT_SUCCESS = "SUCCESS";
	public static String RESULT_FAIL = "FAIL";
	
	//명시적인 경로설명자
	public static String CLASSPATH = "classpath:";
	/**
	 * Spring resource prefix for file system locations; it is prepended to a path, so file:
	 * followed by /conf/app.xml gives file:/conf/app.xml.
	 */
	public static String FILE_PATH = "file:";

	/**
	 * Opens a beans root that declares the default beans namespace, the xsi and batch prefixes,
	 * and their schema locations. It ends with a newline so appended bean definitions start on a
	 * fresh line. The result is well-formed only when END_BEANS_TAG closes it.
	 */
	public static String START_BEANS_TAG = "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n"
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
			+ "xmlns:batch=\"http://www.springframework.org/schema/batch\"\n"
			+ "xsi:schemaLocation=\"http://www.springframework.org/schema/beans\n"
			+ "http://www.springframework.org/schema/beans/spring-beans-3.2.xsd\n"
			+ "http://www.springframework.org/schema/batch\n"
			+ "http://www.springframework.org/schema/batch/spring-batch.xsd\">\n";

	public static String END_BEANS_TAG = "</beans>";

	/**
	 * Bean names of the five cache mediators, looked up by name rather than by type.
	 */
	public static String SPEC_CACHE_MEDIATOR = "specCacheMediator";
	public static String INTERFACE_PARAM_CACHE_MEDIATOR = "interfaceParameterCacheMediator";
	public static String LINK_PARAM_CACHE_MEDIATOR = "linkServiceParameterCacheMediator";
	public static String SERVICE_PARAM_CACHE_MEDIATOR = "serviceParameterCacheMediator";
	public static String SEQ_SPEC_CACHE_MEDIATOR = "sequenceSpecCacheMediator";
}
