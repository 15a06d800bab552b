/*
 * Keeps page class names as a history stack with the top at index 0; pushView keeps each name at
 * most once.
 */
package com.ZaldaTo.ui.engine;

import java.util.LinkedList;

/**
 * view栈处理类，用于存储界面跳转关系
 */
public class EViewStack {
	private LinkedList<String> views;

	public EViewStack() {
		views = new LinkedList<String>();
	}

	/**
	 * 获取上一个view<br>
	 * 返回view的类名
	 */
	public String previousView() {
		// Returns an empty string when there are fewer than two entries, which back() treats as
		// having no earlier page.
		String viewName = "";
		if (views.size() > 1) {
			viewName = views.get(1);
		}
		return viewName;
	}

	public void removeFirst() {
		// Never removes the last remaining entry.
		if (views.size() > 1) {
			views.removeFirst();
		}
	}

	public void pushView(String viewName) {
		// Example: [C, B, A] followed by pushView(B) removes C and B, giving [B, A]. A name that
		// is not present gives indexOf -1, so nothing is popped.
		popSome(viewName);
		push(viewName);
	}

	public void clear() {
		views.clear();
	}

	public int size() {
		return views.size();
	}

	public void remove(String viewName) {
		if (views.contains(viewName)) {
			views.remove(viewName);
		}
	}

	private void push(String viewName) {
		views.addFirst(viewName);
	}

	/*
	 * 从栈顶移除到viewName（含）为止的所有元素，例如stack为[1,2,3,4,5,6,7,8]时popSome(4)后为[5,6,7,8]
	 */
	private void popSome(String viewName) {
		int index = views.indexOf(viewName);
		int count = index +1;
		for (int i = 0; i < count; i++) {
			if (!views.isEmpty()) {
				views.removeFirst();
			}
		}
	}
}
