package com.ixsalia.db.base;

import io.reactivex.Observable;

/**
 * 一个数据操作：读入请求，在调用线程上同步执行，返回结果。
 * 需要在后台执行时用 {@link #buildObservable(Request)} 得到 Observable 再指定线程。
 *
 * @param Q 请求
 * @param P 结果
 */
public abstract class BaseUseCase<Q extends BaseUseCase.Request, P extends BaseUseCase.Response> {

    /**
     * 请求参数
     */
    public interface Request {
    }

    /**
     * 结果
     */
    public interface Response {
    }

    /**
     * Kotlin 调用方使用的请求名
     */
    public interface RequestValue extends Request {
    }

    /**
     * Kotlin 调用方使用的结果名
     */
    public interface ResponseValue extends Response {
    }

    public abstract P execute(Q request) throws Exception;

    /**
     * 订阅时执行 {@link #execute(Request)}，结果为 null 时以错误结束
     */
    public Observable<P> buildObservable(final Q request) {
        return Observable.fromCallable(() -> execute(request));
    }
}
