// Stand-in for the host platform's multi-language text interface.
package kd.bos.dataentity.entity;

public interface ILocaleString {
}
