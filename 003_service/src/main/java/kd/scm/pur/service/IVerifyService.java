/*
 * Declares payable verification and its reversal over a list of parameter maps; either call may
 * throw KDException.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * 核销处理服务接口
 */
public interface IVerifyService {

    void apVerify(List<Map<String, Object>> disposeList) throws KDException;

    void apUnVerify(List<Map<String, Object>> disposeList) throws KDException;
}
