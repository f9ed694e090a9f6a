// Stand-in for the sibling module's base domain-service interface (marker).
package kd.tdc.tdcs.bussiness.domain.base.service;

public interface ITDCBaseDomainService {
}
