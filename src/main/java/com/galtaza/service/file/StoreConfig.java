/*
 * Plain mutable holder for four string settings, each with a getter and setter and no validation.
 * Every value stays null until its setter runs and is returned exactly as it was set.
 */
package com.galtaza.service.file;

public class  StoreConfig {
    
        
        protected String storePeriod;
        
        protected String storePlace;
        
        protected String storePath;
        protected String unclearStorePath;
        
       
        
        public void setStorePeriod(String storePeriod) {
            this.storePeriod = storePeriod;
        }
        
        public String getStorePeriod() {
            return storePeriod;
        }
        public void setStorePlace(String storePlace) {
            this.storePlace = storePlace;
        }
        
        public String getStorePlace() {
            return storePlace;
        }

        public void setStorePath(String storePath) {
            this.storePath = storePath;
        }
        
        public String getStorePath() {
            return storePath;
        }
        public void setUnclearStorePath(String unclearStorePath) {
            this.unclearStorePath = unclearStorePath;
        }

        public String getUnclearStorePath() {
            return unclearStorePath;
        }
    }
