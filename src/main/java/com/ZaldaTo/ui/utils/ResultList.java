/*
 * Pairs a total count with one page of items; JsonUtil.parseJson fills it from a response's count
 * and list.
 */
package com.ZaldaTo.ui.utils;

import java.util.List;

/**
 * 分页结果：总数和当前页的数据
 */
public class ResultList<T> {
	private int count;
	private List<T> result;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<T> getResult() {
		return result;
	}

	public void setResult(List<T> result) {
		this.result = result;
	}
}
