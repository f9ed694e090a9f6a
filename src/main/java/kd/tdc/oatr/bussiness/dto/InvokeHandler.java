/*
 * Calls a business microservice named by an InvokeParam (cloud, app, service, method) through
 * HRMServiceHelper and returns its result as T. The public method builds a function that captures
 * the call arguments and applies it to the InvokeParam. Each call is timed and logged. Any
 * exception is logged with its cause and replaced by a KDBizException with a localized message, so
 * the cause appears only in the log.
 */
package kd.tdc.oatr.bussiness.dto;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

import org.apache.commons.lang3.time.StopWatch;

public class InvokeHandler<T> {

    private static final Log LOGGER = LogFactory.getLog(InvokeHandler.class);

    /**
     * One raw-typed shared instance; each caller picks T through the unchecked result cast.
     */
    private static final InvokeHandler invokeHandler = new InvokeHandler<>();

    private InvokeHandler() {
    }

    public static InvokeHandler getInstance() {
        return invokeHandler;
    }


    /**
     * 组织微服务调用
     *
     * @param invokeParam 方法参数
     * @param param       调用参数
     * @return 返回值
     */
    public T invokeService(InvokeParam invokeParam, Object... param) {
        return invokeService(param).apply(invokeParam);
    }


    private Function<InvokeParam, T> invokeService(Object... param) {
        return invokeParam -> {
            StopWatch stopWatch = new StopWatch(invokeParam.getMethodId());
            try {
                stopWatch.start();
                LOGGER.info("InvokeHandler start invoke " + invokeParam.getMethodId());
                  // The cast to T is unchecked, so a mismatched T fails where the caller uses the
                  // result, not here.
                  return (T) HRMServiceHelper
                        .invokeBizService(invokeParam.getCloudId(), invokeParam.getAppId(), invokeParam.getServiceId(), invokeParam.getMethodId(), param);
            } catch (Exception e) {
                LOGGER.error("InvokeHandler Invoke {} ,error info: ", invokeParam.getMethodId(), e);
                throw new KDBizException(ResManager.loadKDString("调用组织微服务失败。", "InvokeHandler_0", "tdc-oatr-business", new Object[0]));
            } finally {
                stopWatch.stop();
                // Runs on success and failure alike; the logged cost is in nanoseconds.
                LOGGER.info("InvokeHandler finish invoke +" + invokeParam.getMethodId() + "cost time : " + stopWatch.getNanoTime());
            }
        };
    }

}
