// Stand-in for the host SDK's IService (its maker's, not served): the marker of a module service.
package com.bytedance.ttgame.framework.module.spi;

public interface IService {
}
