package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the outside library's common utilities: quantity conversion between units, on the
 * stored unit conversions (entity bd_measureunitconv: material, srcunit, desunit, numerator,
 * denominator, read as "numerator srcunit = denominator desunit"; a conversion without material
 * holds for every material, one of the material wins). The same unit gives the quantity as it is;
 * otherwise there must be a conversion, in either direction.
 */
public class CommonUtil {

    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        long src = Host.toLong(srcUnit);
        long des = Host.toLong(desUnit);
        if (srcQty == null || src == des) {
            return srcQty;
        }
        DynamicObject found = null;
        boolean reverse = false;
        for (DynamicObject conv : Host.all("bd_measureunitconv")) {
            long convMaterial = conv.getLong("material");
            if ((convMaterial != 0L && convMaterial != Host.toLong(material)) || (found != null && convMaterial == 0L)) {
                continue;
            }
            if (conv.getLong("srcunit") == src && conv.getLong("desunit") == des
                    || conv.getLong("srcunit") == des && conv.getLong("desunit") == src) {
                found = conv;
                reverse = conv.getLong("srcunit") == des;
            }
        }
        if (found == null) {
            throw new KDBizException("no conversion from unit " + src + " to unit " + des + " for material " + Host.toLong(material));
        }
        BigDecimal numerator = found.getBigDecimal(reverse ? "denominator" : "numerator");
        BigDecimal denominator = found.getBigDecimal(reverse ? "numerator" : "denominator");
        BigDecimal qty = srcQty.multiply(denominator).divide(numerator, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return qty.scale() < 0 ? qty.setScale(0) : qty;
    }
}
