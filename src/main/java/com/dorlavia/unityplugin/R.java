package com.dorlavia.unityplugin;

/**
 *  리소스
 *  
 */
public final class R {

	/**
	 *  생성자
	 *  
	 */
	private R() {}
	
}
