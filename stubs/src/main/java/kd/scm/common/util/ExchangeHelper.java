package kd.scm.common.util;

import java.math.BigDecimal;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the outside library's exchange rates: amount x rate = local amount. The same
 * currency gives 1; otherwise the stored rate (entity bd_exrate: orgcurrency, currency, excval)
 * of the local currency and the currency is used, and there must be one.
 */
public class ExchangeHelper {

    public static BigDecimal getExChangeRateByOrg(long localCurrencyId, long currencyId, long orgId) {
        if (localCurrencyId == currencyId) {
            return BigDecimal.ONE;
        }
        for (DynamicObject rate : Host.all("bd_exrate")) {
            if (rate.getLong("orgcurrency") == localCurrencyId && rate.getLong("currency") == currencyId) {
                return rate.getBigDecimal("excval");
            }
        }
        throw new KDBizException("no exchange rate from currency " + currencyId + " to " + localCurrencyId + " for org " + orgId);
    }
}
