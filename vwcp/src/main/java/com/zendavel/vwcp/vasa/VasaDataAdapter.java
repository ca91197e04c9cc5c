/*
 * Answers data queries for objects of type "Qnap:Vasa" by matching request constraints against the
 * profile models held in a VasaStore. getData sends each QuerySpec through processQuery.
 * processQuery rejects the query unless validateConstraint accepts its whole constraint tree, and
 * otherwise processConstraint dispatches on the constraint class, recursing through composite
 * constraints. Leaf handlers read either one model by uid or a snapshot copy of the store's map.
 * Each match becomes a ResultItem built by createVasaResultItem that carries only the requested
 * properties.
 */
package com.zendavel.vwcp.vasa;

import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.ThreadUtil;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the adapter for the "Qnap:Vasa" type; validation compares every constraint's target
 * type against the same constant.
 */
@type(VasaDataAdapter.STORAGE_TYPE)
public class VasaDataAdapter implements DataProviderAdapter {

   
   public static final String STORAGE_TYPE = "Qnap:Vasa";
   
   /**
    * Converts object references to uid strings and resolves their types; uids are the keys
    * VasaStore uses and the identity that AND results are intersected on.
    */
   private final VimObjectReferenceService _vimObjRefService;
   private final VasaStore _vasaStore;
   private final NasStore _nasStore;

   
   public VasaDataAdapter(VimObjectReferenceService vimObjRefService,VasaStore vasaStore, NasStore nasStore) {
       _vimObjRefService = vimObjRefService;
	   _vasaStore = vasaStore;
       _nasStore = nasStore;
   }

   /**
    * Builds one ResultSet per QuerySpec in request order, so result i answers querySpecs[i]; a
    * null request is rejected with IllegalArgumentException.
    */
   @Override
   public Response getData(RequestSpec request) {
      if (request == null) {
         throw new IllegalArgumentException("request must be non-null.");
      }
      QuerySpec[] querySpecs = request.querySpec;
	  List<ResultSet> results = new ArrayList<ResultSet>(querySpecs.length);
	   
      for (QuerySpec qs : querySpecs) {
     	 ResultSet rs = processQuery(qs);
         results.add(rs);
      }
      // Called once per request, after every query spec is processed and before the response is
      // assembled.
      _nasStore.checkDotNet45();
      
      Response response = new Response();
      response.resultSet = results.toArray(new ResultSet[0]);
      return response;
   }
   
   
 
   /**
    * An invalid query returns a fresh ResultSet with no items or query name set; otherwise
    * totalMatchedObjectCount equals the number of returned items, since no paging is applied.
    */
   private ResultSet processQuery(QuerySpec qs) {

      boolean resourceSpecValid = true;
      ResultSet rs = new ResultSet();
      
      resourceSpecValid = validateQuerySpec(qs);
      if (!resourceSpecValid) {
    	 return rs;
      }

      List<ResultItem> items = processConstraint(qs.resourceSpec.constraint, qs.resourceSpec.propertySpecs);
      rs.totalMatchedObjectCount = (items != null ? items.size() : 0);
      rs.items = items.toArray(new ResultItem[0]);
      rs.queryName = qs.name;
      return rs;
   }

 
   /**
    * Returns null only for constraint kinds that no branch handles, and validateConstraint has
    * already rejected those, including any nested inside a composite.
    */
   private List<ResultItem> processConstraint(Constraint constraint, PropertySpec[] propertySpecs)
   {
	  List<ResultItem> items = null;
      if (constraint instanceof ObjectIdentityConstraint)
      {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint)constraint;
         items = processObjectIdentityConstraint(oic, propertySpecs);
      }  
      else if (constraint instanceof CompositeConstraint)
      {
         CompositeConstraint cc = (CompositeConstraint)constraint;
         items = processCompositeConstraint(cc, propertySpecs);
      }

      else if (constraint instanceof PropertyConstraint)
      {
         PropertyConstraint pc = (PropertyConstraint)constraint;
         items = processPropertyConstraint(pc, propertySpecs);
      }

      else if (isSimpleConstraint(constraint))
      {
         items = processSimpleConstraint(constraint, propertySpecs);
      }
      
      return items;
   }

 
   /**
    * AND starts from the first nested result and intersects each following result by uid,
    * returning as soon as any step is empty; for example {A,B,C}, then {B,C}, then {C} gives {C}.
    * OR concatenates the branch results in order without removing duplicates, so an object matched
    * by two branches appears twice. A composite with no nested constraints, or with another
    * conjoiner, yields an empty list.
    */
   private List<ResultItem> processCompositeConstraint(CompositeConstraint cc, PropertySpec[] propertySpecs)
   {
	  List<ResultItem> resultItems = new ArrayList<ResultItem>();
      if (cc.conjoiner == Conjoiner.AND)
      {
         for (Constraint constraint : cc.nestedConstraints) {
        	List<ResultItem> items = processConstraint(constraint, propertySpecs);
            if (items.size() == 0) {
               return items;
            } else if (resultItems.size() == 0) {
               resultItems = items;
            } else {
               resultItems = intersect(resultItems, items);
               if (resultItems.size() == 0) {
                  return resultItems;
               }
            }
         }
      }
      else if (cc.conjoiner == Conjoiner.OR)
      {
         for (Constraint constraint : cc.nestedConstraints) {
        	List<ResultItem> individualItems = processConstraint(constraint, propertySpecs);
            resultItems.addAll(individualItems);
         }
      }
      return resultItems;
   }

   /**
    * Keeps the items of list1 whose uid also occurs in list2, preserving list1's order and list1's
    * ResultItem objects. Items whose reference has no uid are dropped. Each item of list1 scans
    * list2 until it finds a match, so the cost grows with the product of both sizes.
    */
   private List<ResultItem> intersect(List<ResultItem> list1, List<ResultItem> list2){
	   List<ResultItem> list3 = new ArrayList<ResultItem>();
	   for (ResultItem item1 : list1){
		   String uid1 = _vimObjRefService.getUid(item1.resourceObject);
		   if (uid1 == null){
			   continue;
		   }
		   for (ResultItem item2 : list2){
			   String uid2 = _vimObjRefService.getUid(item2.resourceObject);
			   if (uid1.equals(uid2)){
				   list3.add(item1);
				   break;
			   }
		   }
	   }
	   return list3;
   }
   
  
   /**
    * Looks up the single model whose uid is derived from the constraint's target; an unknown uid
    * yields an empty list, not null.
    */
   private List<ResultItem> processObjectIdentityConstraint(ObjectIdentityConstraint constraint, PropertySpec[] propertySpecs){ 
	   List<ResultItem> items = new ArrayList<ResultItem>();
	   final String[] requestedProperties = convertPropertySpec(propertySpecs);	   
	   
	   String uid = _vimObjRefService.getUid(constraint.target);
       VasaModel vasa = _vasaStore.getVasa(uid);
       if (vasa == null) {
           return items;
       }
       ResultItem ri = createVasaResultItem(uid, vasa, requestedProperties );
       if (ri != null) {
    	   items.add(ri);
       }
       return items;
   }

   /**
    * Check query spec
    * @param qs
    * @return true for valid query spec, or false
    */
   private boolean validateQuerySpec(QuerySpec qs) {
      if ( qs == null) {
    	 return false;
      }
      ResourceSpec resourceSpec = qs.resourceSpec;
      if (resourceSpec == null || resourceSpec.constraint == null) {
          return false;
      }
      return validateConstraint(resourceSpec.constraint);
   }
   
   /**
    * Accepts a tree only when every leaf targets "Qnap:Vasa". Identity constraints also need a
    * non-null target whose resolved type is that type. Property constraints also need the EQUALS
    * or TEXTUALLY_MATCHES comparator. A composite is valid only if all its nested constraints are,
    * so an empty composite is valid. Any other constraint class is rejected.
    */
   private boolean validateConstraint(Constraint constraint) {
	      
	      if (constraint instanceof ObjectIdentityConstraint) {
	          
	          Object source = ((ObjectIdentityConstraint)constraint).target;
	          return source != null && STORAGE_TYPE.equals(_vimObjRefService.getResourceObjectType(source));
	      } else if (constraint instanceof CompositeConstraint) {
	          CompositeConstraint cc = (CompositeConstraint)constraint;
	          boolean flag = true;

	          for (Constraint c: cc.nestedConstraints) {
	        	 flag = validateConstraint(c);
	        	 if (flag == false){
	        		 return false;
	        	 }
	          }
	          
	          return true;
	      } else if (constraint instanceof PropertyConstraint) {
	          return (STORAGE_TYPE.equals(constraint.targetType)
	                  && (((PropertyConstraint)constraint).comparator == Comparator.EQUALS))
	                  || (STORAGE_TYPE.equals(constraint.targetType)
	                  && (((PropertyConstraint)constraint).comparator == Comparator.TEXTUALLY_MATCHES));	          
	      } else if (isSimpleConstraint(constraint)) {
	          return STORAGE_TYPE.equals(constraint.targetType);
	      }
	   
	      return false;
	   }
    
   /**
    * Scans a copy of the store's map, so additions or removals during the scan do not affect it.
    * EQUALS compares the comparable value's string form with the property value using
    * String.equals, so only String-valued properties such as name can match; an int property like
    * ha comes back as an Integer and never equals a string. TEXTUALLY_MATCHES is a
    * case-insensitive substring test: "gol" matches a profile named "Gold" because
    * "gold".indexOf("gol") is 0.
    */
   private List<ResultItem> processPropertyConstraint(PropertyConstraint pc, PropertySpec[] propertySpecs)
   {	  
      assert(pc.comparator == Comparator.EQUALS || pc.comparator == Comparator.TEXTUALLY_MATCHES);
	  final String comparableValue = pc.comparableValue.toString();
	  List<ResultItem> items = new ArrayList<ResultItem>();
      final String[] requestedProperties = convertPropertySpec(propertySpecs);
      if(pc.comparator == Comparator.EQUALS) {
		  final String propertyName = pc.propertyName;		  
		  Map<String, VasaModel> currentVasaMap = _vasaStore.getVasaMap();
		  new ThreadUtil<String, VasaModel>().WaitForProcesses(currentVasaMap, new ThreadUtil.ProcessStartWithTwoParams<String, VasaModel>() {
			   @Override
			   public boolean run(String uid, VasaModel vasa) {
				   if(comparableValue.equals(vasa.getProperty(propertyName))){ 
					   ResultItem ri = createVasaResultItem(uid, vasa, requestedProperties);
			           if (ri != null) {
			        	   items.add(ri);
			           }
				   }
				   return false;
			   }
		  });
	  }
      else if (pc.comparator == Comparator.TEXTUALLY_MATCHES) {
    	  final String propertyName = pc.propertyName;
          Map<String, VasaModel> currentVasaMap = _vasaStore.getVasaMap();
          new ThreadUtil<String, VasaModel>().WaitForProcesses(currentVasaMap, new ThreadUtil.ProcessStartWithTwoParams<String, VasaModel>() {
              @Override
              public boolean run(String uid, VasaModel vasa) {
            	  Object propertyValue = vasa.getProperty(propertyName);
            	  // Non-String values, including the null returned for unknown property names, are
            	  // skipped before lowercasing.
            	  if (!(propertyValue instanceof String)){
            		  return false;
            	  }
            	  String lowerCaseVal = ((String)propertyValue).toLowerCase();
            	  if (lowerCaseVal.indexOf(comparableValue.toLowerCase()) >= 0){
            		   ResultItem ri = createVasaResultItem(uid, vasa, requestedProperties);
                       if (ri != null) {
                    	   items.add(ri);
                       }
                   }	  
            	  return false;
            	  
              }
          });
      }
      
	  return items;
   }   

   /**
    * Returns every stored model, sorted by name. The comparator reads each name from the item's
    * returned properties, so the ordering only takes effect when the property spec requested
    * "name"; profiles "Gold" and "Bronze" then come back as Bronze, Gold.
    */
   private List<ResultItem> processSimpleConstraint(Constraint simpleConstraint, PropertySpec[] propertySpecs){		   
      List<ResultItem> items = new ArrayList<ResultItem>();
      final String[] requestedProperties = convertPropertySpec(propertySpecs);
      Map<String, VasaModel> currentVasaMap = _vasaStore.getVasaMap();
      new ThreadUtil<String, VasaModel>().WaitForProcesses(currentVasaMap, new ThreadUtil.ProcessStartWithTwoParams<String, VasaModel>() {
          @Override
          public boolean run(String uid, VasaModel vasa) {
        	  ResultItem ri = createVasaResultItem(uid, vasa, requestedProperties);
              if (ri != null) {
           	      items.add(ri);
           	      return true;
              }
        	  return false;	
          }
      });  
      Collections.sort(items, new java.util.Comparator<ResultItem>() {
          @Override
          public int compare(ResultItem riVasa1, ResultItem riVasa2) {
              String name1 = null;
              for (PropertyValue pv : riVasa1.properties) {
                  if (pv.propertyName.equals("name")) {
                      name1 = (String) pv.value;
                      break;
                  }
              }
              if (name1 == null) {
                  // When the first item has no name, it is reported as the smaller one.
                  return -1;
              }
              for (PropertyValue pv : riVasa2.properties) {
                  if (pv.propertyName.equals("name")) {
                      return name1.compareTo((String) pv.value);
                  }
              }
              // When only the second item lacks a name, the first is still reported as smaller.
              return -1;
          }
      });     
      return items;
   }
   
   private boolean isSimpleConstraint(Object constraint) {
	         // matches only the plain Constraint class by name, not its subclasses
	         return constraint.getClass().getSimpleName().equals(Constraint.class.getSimpleName());
   }

   /**
    * Flattens the property names of all specs into one array, dropping duplicates through the
    * HashSet, so the order follows hash iteration rather than the request; null specs give an
    * empty array, and the result items then carry no properties.
    */
   private String[] convertPropertySpec(PropertySpec[] pSpecs){
        Set<String> properties = new HashSet<String>();
        if(pSpecs != null){
           for (PropertySpec pSpec : pSpecs){
              for(String property : pSpec.propertyNames){
                 properties.add(property);
              }
           }
        }
        return properties.toArray(new String[0]);
   }

   /**
    * The item and each of its PropertyValues carry the model's profile reference, which intersect
    * turns back into a uid. Each requested property is read after the cache is cleared. A property
    * whose read throws or returns null is left out, so requesting {"name","labelIds"} yields only
    * the name value. The method always returns a non-null item.
    */
   private ResultItem createVasaResultItem(String uid, VasaModel vasa, String[] requestedProperties) {
       
       ResultItem ri = new ResultItem();
       Object profileRef = vasa.getProfileReference();
       ri.resourceObject = profileRef;
       vasa.clearCache();
       
       List<PropertyValue> propValArr = new ArrayList<PropertyValue>(requestedProperties.length);
       for (int i = 0; i < requestedProperties.length; i++) {
           String requestedProperty = requestedProperties[i];
           Object value = null;
           try{
        	   value = vasa.getProperty(requestedProperty);
           }
           catch (Exception e){}
           if (value == null) {
    		   continue;
    	   }
           PropertyValue pv = new PropertyValue();
           pv.resourceObject = profileRef;
           pv.propertyName = requestedProperty;
           pv.value = value;
           propValArr.add(pv);
       }
       ri.properties = propValArr.toArray(new PropertyValue[0]);
       
       return ri;
   }
  
   
}
