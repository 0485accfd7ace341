/*
 * Sends replication messages to the slf4j logger named ReplicationLog. Warnings and errors are
 * also committed as HealthReports to the workspace, tagged with the current ReplicationStatus
 * name, while info goes only to the log through static companion helpers.
 */
package kd.bos.olapServer2.replication

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.getCurrentTime

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * olapWorkspace and status are public vals, which the public inline warn and error need in order
 * to read them.
 */
class OlapLogger(val olapWorkspace: OlapWorkspace, val status: AtomicReference<ReplicationStatus>) {

	companion object {
		@JvmField
		val logger: Logger = LoggerFactory.getLogger("ReplicationLog")

		fun isInfoEnabled() :Boolean{
			return logger.isInfoEnabled
		}

		fun info(info:String){
			logger.info(info)
		}

		fun info(template:String,arg0:Any?){
			logger.info(template,arg0)
		}

		fun info(template:String,arg0:Any?,arg1:Any?){
			logger.info(template,arg0,arg1)
		}

		fun info(template:String,arg0:Any?,arg1: Any?,arg2: Any?){
			if (isInfoEnabled()) logger.info(template,arg0,arg1,arg2)
		}
	}

	fun isWarnEnabled() :Boolean{
		return logger.isWarnEnabled
	}

	/**
	 * The lambda runs and a report is committed only when warn is enabled, so turning the level
	 * off also stops health reports; the id looks like the status name, then -ReplicationWarn-,
	 * then the current time.
	 */
	inline fun warn(info:() -> String){
		if (isWarnEnabled()) {
			val message = info()
			val reportId = "${status.get().name}-ReplicationWarn-${getCurrentTime()}"
			val report = HealthReport(reportId, null, "${status.get().name}-ReplicationWarn: $message", HealthReportLevel.Warning, PrivilegeType.None.code)
			olapWorkspace.healthReports.commit(report)
			logger.warn(info())
		}
	}

	fun isErrorEnabled(): Boolean {
		return logger.isErrorEnabled
	}

	inline fun error(t:Throwable?=null,info:() -> String){
		if (isErrorEnabled()){
			val message = info()
			val reportId = "${status.get().name}-ReplicationError-${getCurrentTime()}"
			val report = HealthReport(reportId, null, "${status.get().name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code)
			olapWorkspace.healthReports.commit(report)
			if (t == null){
				logger.error(message)
			}else{
				// With a "{}" template, slf4j treats the trailing Throwable as the exception and
				// logs its stack trace after the message.
				logger.error("{}",message,t)
			}
		}
	}


}
