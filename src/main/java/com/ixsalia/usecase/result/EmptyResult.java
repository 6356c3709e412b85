package com.ixsalia.usecase.result;

import com.ixsalia.db.base.BaseUseCase;

/**
 * 没有内容的结果
 */
public class EmptyResult implements BaseUseCase.Response {
}
