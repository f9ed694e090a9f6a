// Stand-in for the host platform's entity property: a property name and its db-ignore flag.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    boolean isDbIgnore();

    static IDataEntityProperty of(String name, boolean dbIgnore) {
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isDbIgnore() {
                return dbIgnore;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
